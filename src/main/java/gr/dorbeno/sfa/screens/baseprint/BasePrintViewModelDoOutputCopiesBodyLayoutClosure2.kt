/*
 * Predicate that is true when the layout name equals the setting name, an underscore and the
 * template name, ignoring case. For example, setting "A" with template "inv" matches layout
 * "a_INV".
 */
package gr.dorbeno.sfa.screens.baseprint

import gr.dorbeno.sfa.data.repos.entities.PrintLayout
import gr.dorbeno.sfa.data.repos.entities.PrinterSetting

/**
 * Matches PrinterSetting.name and a template name with a PrintLayout.name.
 */
internal class BasePrintViewModelDoOutputCopiesBodyLayoutClosure2(private val setting: PrinterSetting, private val printLayout: String) : (PrintLayout) -> Boolean {
    override fun invoke(layout: PrintLayout) = "${setting.name}_$printLayout".equals(layout.name, true)
}
