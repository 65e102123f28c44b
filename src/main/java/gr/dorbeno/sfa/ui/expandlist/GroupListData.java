/*
 * Holds the ordered list of groups that the adapter reads by index, plus a lookup by group name.
 */
package gr.dorbeno.sfa.ui.expandlist;

import java.util.ArrayList;

public class GroupListData<G extends ListGroup> {
	ArrayList<G> mGroups = new ArrayList<>();

	public void addGroup(G group) {
		mGroups.add(group);
	}

	/**
	 * Returns the first group whose name equals the argument, or null if none does; a null
	 * argument throws NullPointerException.
	 */
	public G group(String name) {

		for (int i = 0; i < mGroups.size(); i++) {
			if (name.equals(mGroups.get(i).getName())) {
				return mGroups.get(i);
			}
		}
		return null;
	}

	public int getGroupsCount() {
		return mGroups.size();
	}

	public G getGroup(int index) {
		return mGroups.get(index);
	}

	public int getGroupItemsCount(int index) {
		return getGroup(index).getItemsCount();
	}

}
