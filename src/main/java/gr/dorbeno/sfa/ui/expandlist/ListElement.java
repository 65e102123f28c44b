/*
 * Base for list entries: a display name plus an enabled flag that SimpleGroupListAdapter applies
 * to the row and its title.
 */
package gr.dorbeno.sfa.ui.expandlist;

public abstract class ListElement {

	public final boolean enabled;
	private final String mName;

	protected ListElement(String name, boolean enabled) {
		mName = name;
		this.enabled = enabled;
	}

	public String getName() {
		return mName;
	}
}
