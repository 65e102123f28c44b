/*
 * Concrete adapter that shows each group as a title with an expand/collapse icon and each element
 * as a title row, inflating layouts only when no recycled view is supplied.
 */
package gr.dorbeno.sfa.ui.expandlist.implementations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.expandlist.GroupListAdapter;
import gr.dorbeno.sfa.ui.expandlist.GroupListData;
import gr.dorbeno.sfa.ui.expandlist.ListElement;
import gr.dorbeno.sfa.ui.expandlist.ListGroup;

public class SimpleGroupListAdapter extends GroupListAdapter {

	public SimpleGroupListAdapter(Context context, GroupListData data) {
		super(context, data);
	}

	public void setData(GroupListData data) {
		// Swaps the backing data and asks the list to rebuild; during that refresh getChildView
		// re-tags visible rows with their new positions.
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	protected View getGroupView(final View convertView, final boolean isExpanded, final ViewGroup parent, ListGroup listGroup) {

		View view = convertView;
		// A view is inflated only when none is recycled; attachToRoot is false because the list
		// view adds the row itself.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.simple_group_list_group, parent, false);
		}

		TextView title = view.findViewById(R.id.simple_group_list_group_title);
		ImageView icon = view.findViewById(R.id.simple_group_list_group_icon);
		title.setEnabled(listGroup.enabled);
		title.setText(listGroup.getName());
		// Expanded groups show the remove icon and collapsed ones the add icon; both branches set
		// it because a recycled view may carry the other state.
		if (isExpanded) {
			icon.setImageResource(R.drawable.ic_remove);
		} else {
			icon.setImageResource(R.drawable.ic_add);
		}

		return view;
	}

	@Override
	protected View getItemView(View view, ViewGroup parent, ListElement listElement) {
		View convertView = view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.simple_group_list_item, parent, false);
			// The click listener is attached once, at inflation; recycled rows keep it, and the
			// base onClick finds the element through the tag set in getChildView.
			convertView.setOnClickListener(this);
		}

		TextView title = convertView.findViewById(R.id.simple_group_list_item_title);
		title.setText(listElement.getName());
		title.setEnabled(listElement.enabled);
		// A disabled row view does not deliver clicks to onClick, so disabled elements cannot be
		// selected.
		convertView.setEnabled(listElement.enabled);

		return convertView;

	}

}
