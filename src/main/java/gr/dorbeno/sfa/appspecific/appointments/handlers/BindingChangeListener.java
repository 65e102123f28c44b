/*
 * Callbacks a bound item receives when its parent's row changes or is cleared.
 */
package gr.dorbeno.sfa.appspecific.appointments.handlers;

import gr.dorbeno.sfa.db.cursor.CursorRow;

public interface BindingChangeListener {
  void onBindingParentChanged(CursorRow data);

  void onBindingParentCleared();
}
