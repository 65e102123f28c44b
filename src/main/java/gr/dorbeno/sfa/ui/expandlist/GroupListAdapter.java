/*
 * Adapts a GroupListData of groups and their elements to the ExpandableListView adapter contract,
 * and leaves building the views to subclasses through two abstract hooks. getGroupView and
 * getChildView turn positions into model objects before calling those hooks. getChildView then
 * tags each returned child view with its ItemPosition. When such a view is clicked, onClick reads
 * the tag back, looks up the element in mData and passes it to the registered listener. onClick
 * therefore expects only views that went through getChildView to have this adapter as their click
 * listener.
 */
package gr.dorbeno.sfa.ui.expandlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

public abstract class GroupListAdapter<G extends ListGroup, E extends ListElement> extends BaseExpandableListAdapter implements View.OnClickListener {

	protected Context mContext;
	protected GroupListData<G> mData;
	private ItemSelectedListener mListener;

	public GroupListAdapter(Context context, GroupListData<G> data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getGroupCount() {
		return mData.getGroupsCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mData.getGroupItemsCount(groupPosition);
	}

	@Override
	public G getGroup(int groupPosition) {
		return (G) mData.getGroup(groupPosition);
	}

	@Override
	public E getChild(int groupPosition, int childPosition) {
		ListGroup group = mData.getGroup(groupPosition);
		ListElement element = group.getItem(childPosition);
		return (E) element;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they shift whenever groups are added or reordered;
		// hasStableIds reports false to match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only the child index is used, so the first child of every group gets id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getGroupView(convertView, isExpanded, parent, getGroup(groupPosition));
	}

	protected abstract View getGroupView(View convertView, boolean isExpanded, ViewGroup parent, G listGroup);

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		View view = getItemView(convertView, parent, getChild(groupPosition, childPosition));
		// This is set on every bind because convert views are reused for other positions; onClick
		// depends on it to find the element now shown.
		view.setTag(new ItemPosition(groupPosition, childPosition));
		return view;
	}

	protected abstract View getItemView(View view, ViewGroup parent, E element);

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are reported as not selectable, so selection reaches the listener only through
		// onClick on the child views.
		return false;
	}


	@Override
	public void onClick(View view) {

		// With no listener registered, clicks are ignored and the tag is never read.
		if (mListener != null) {
			ItemPosition position = (ItemPosition) view.getTag();
			ListGroup group = mData.getGroup(position.group);
			E child = (E) group.getItem(position.child);

			mListener.itemSelected(child);

		}
	}

	public void setOnItemSelected(ItemSelectedListener listener) {
		mListener = listener;
	}

	/**
	 * The listener receives the element object itself, not its position.
	 */
	public interface ItemSelectedListener<I extends ListElement> {
		public void itemSelected(I item);
	}
}
