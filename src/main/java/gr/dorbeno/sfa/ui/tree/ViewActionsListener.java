/*
 * Callback for attaching action handling to a view of type V.
 */
package gr.dorbeno.sfa.ui.tree;

import android.view.View;

public interface ViewActionsListener<V extends View> {

    void listenForActions(V source);
}
