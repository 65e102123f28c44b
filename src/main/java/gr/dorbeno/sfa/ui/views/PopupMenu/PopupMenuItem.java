/*
 * Pairs a menu entry's id with its shown title and an attached value.
 */
package gr.dorbeno.sfa.ui.views.PopupMenu;

public class PopupMenuItem<T> {

    public final int id;
    public String title;
    public T tag;

    public PopupMenuItem(int id) {

        this.id = id;


    }
}
