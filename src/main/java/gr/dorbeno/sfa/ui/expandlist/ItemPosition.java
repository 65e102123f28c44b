/*
 * Immutable pair of group and child indexes that the adapter stores as a child view's tag.
 */
package gr.dorbeno.sfa.ui.expandlist;

public class ItemPosition {

	public ItemPosition(int group, int child) {
		this.group = group;
		this.child = child;
	}

	public final int group;
	public final int child;
}
