package gr.dorbeno.sfa.appspecific.appointments.handlers;

import gr.dorbeno.sfa.appspecific.appointments.infotab.AppointmentDetailsFragment;
import gr.dorbeno.sfa.appspecific.appointments.infotab.DashboardItemInfo;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Forwards changes of a dashboard item to the first item bound to it
 */
public class DashboardItemBindingHandler implements DashboardItemView.ParentChangeListener{

  private AppointmentDetailsFragment mDashboardfragment;
  /**
   * Maps a parent id to the child ids added for it, in the order they were added.
   */
  private HashMap<String,ArrayList<String>> bindings;

  public DashboardItemBindingHandler(){
    initialize();
  }

  private void initialize(){
    bindings = new HashMap<>();
  }

  @Override
  public void onChange(DashboardItem item,CursorRow data){
    // setDashboardfragment must be called before any bound item changes, or mDashboardfragment is
    // null here.
    if(bindings.containsKey(item.id)){
      String id = item.id;
      String childId = bindings.get(id).get(0);

      for(DashboardItemInfo info : mDashboardfragment.mItemInfos) {
        if (info.item.id.equals(childId)){
          info.itemView.onBindingParentChanged(data);
        }
      }
    }
  }

  @Override
  public void onCleared(DashboardItem item){
    if(bindings.containsKey(item.id)){
      String id = item.id;
      String childId = bindings.get(id).get(0);

      for (DashboardItemInfo info : mDashboardfragment.mItemInfos) {
        if (info.item.id.equals(childId)){
          info.itemView.onBindingParentCleared();
          return;
        }
      }
    }
  }

  public void setDashboardfragment(AppointmentDetailsFragment dashboardfragment){
    mDashboardfragment = dashboardfragment;
  }

  /**
   * Adding the same pair twice stores a duplicate child id; only the first entry is read.
   */
  public void addBinding(String parentId, String childId){
    if(bindings.containsKey(parentId)){
      ArrayList<String> currentChildren = bindings.get(parentId);
      currentChildren.add(childId);
    }else {
      ArrayList<String> childIds = new ArrayList<>();
      childIds.add(childId);
      bindings.put(parentId,childIds);
    }
  }


}
