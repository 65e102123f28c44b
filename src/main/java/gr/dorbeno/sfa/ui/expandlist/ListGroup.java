/*
 * Base for a named group that holds an ordered list of elements and an enabled flag; the name may
 * be null, and constructors without a flag default to enabled.
 */
package gr.dorbeno.sfa.ui.expandlist;

import java.util.ArrayList;

public abstract class ListGroup<E extends ListElement> {

	public final boolean enabled;
	private ArrayList<E> mItems = new ArrayList<>();
	private String mName;

	protected ListGroup(String name, boolean enabled) {
		mName = name;
		this.enabled = enabled;
	}

	/**
	 * Creates an unnamed, enabled group; GroupListData.group(name) can never find it, because no
	 * string equals null.
	 */
	protected ListGroup() {
		this(null, true);
	}

	public ListGroup(String name) {
		this(name, true);
	}

	public ListGroup(boolean enabled) {

		this(null, enabled);
	}

	public String getName() {
		return mName;
	}

	public int getItemsCount() {
		return mItems.size();
	}

	public E getItem(int index) {
		return mItems.get(index);
	}

	public void addItem(E item) {
		mItems.add(item);
	}

}
