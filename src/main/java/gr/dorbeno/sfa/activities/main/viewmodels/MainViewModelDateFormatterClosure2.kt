/*
 * Gets a FastDateFormat for the day/month and 24-hour time pattern from DateFormatCacher on each
 * call.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import gr.dorbeno.sfa.utils.date.DateFormatCacher
import org.apache.commons.lang3.time.FastDateFormat

internal object MainViewModelDateFormatterClosure2 : () -> FastDateFormat {
    override fun invoke(): FastDateFormat =
        DateFormatCacher.getFastDateFormat("dd/MM HH:mm")
}
