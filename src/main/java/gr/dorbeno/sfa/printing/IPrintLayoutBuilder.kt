/*
 * Fluent builder contract for a Printer.Layout: each setter returns the builder, so configuration
 * calls chain and end with build(), which produces the layout.
 */
package gr.dorbeno.sfa.printing

interface IPrintLayoutBuilder {
    fun setLines(lines: Int): IPrintLayoutBuilder
    fun addHeaderAlt(key: String, altKey: String): IPrintLayoutBuilder
    fun addDetailAlt(key: String, altKey: String): IPrintLayoutBuilder
    fun setHeaderAlways(headerAlways: Boolean): IPrintLayoutBuilder
    fun setFooterAlways(footerAlways: Boolean): IPrintLayoutBuilder
    fun build(): Printer.Layout
}
