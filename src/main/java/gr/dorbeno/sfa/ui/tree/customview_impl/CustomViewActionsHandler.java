/*
 * Callback contract for running a custom-view command against a row's data, passing the view that
 * triggered it.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl;

import android.view.View;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;

public interface CustomViewActionsHandler {
    void handleCommand(CustomViewCommandDefinition commandDefinition, CursorRow data, View linkedView);
}
