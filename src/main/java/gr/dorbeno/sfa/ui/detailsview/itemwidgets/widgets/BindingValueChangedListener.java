/*
 * Single-method callback for notifying that a bound value has changed.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

interface BindingValueChangedListener{
    void onBindingValueChanged();
}
