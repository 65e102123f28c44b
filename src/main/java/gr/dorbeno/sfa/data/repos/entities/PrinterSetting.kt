package gr.dorbeno.sfa.data.repos.entities

/**
 * One printer setting of printing/settings.xml; width is in millimetres, dpi in dots per inch.
 */
data class PrinterSetting(
    val name: String,
    val connection: PrinterConnection = PrinterConnection.Bluetooth,
    val width: Int = 0,
    val dpi: Int = 0
)
