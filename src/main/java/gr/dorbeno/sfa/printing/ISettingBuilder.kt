/*
 * Fluent builder contract for Printer.Settings: every setter returns the builder, so configuration
 * calls chain and end with build().
 */
package gr.dorbeno.sfa.printing

import gr.dorbeno.sfa.printing.enums.Encoding
import gr.dorbeno.sfa.printing.enums.NewLine

interface ISettingBuilder {
    fun setEncoding(encoding: Encoding): ISettingBuilder
    /**
     * The condensed and normal modes each take a string through one setter and a column count
     * through a separate setter, so each mode is configured by a pair of calls.
     */
    fun setCondensed(condensed: String): ISettingBuilder
    fun setCondensedCols(condensedCols: Int): ISettingBuilder
    fun setNormal(normal: String): ISettingBuilder
    fun setNormalCols(normalCols: Int): ISettingBuilder
    fun setInit(init: String): ISettingBuilder
    fun setFormFeed(formFeed: String): ISettingBuilder
    fun setSleepTime(sleepTime: Long): ISettingBuilder
    fun setMaxPacketSize(maxPacketSize: Int): ISettingBuilder
    fun setNewLine(newLine: NewLine): ISettingBuilder
    fun setDebug(debug: Boolean): ISettingBuilder
    fun setSecure(secure: Boolean):ISettingBuilder
    fun setNbsp(nbsp: Boolean):ISettingBuilder
    fun build(): Printer.Settings
}
