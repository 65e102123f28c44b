package gr.dorbeno.sfa.data.repos.entities

/**
 * How a printer setting reaches its printer: the Android print system, the device's own driver,
 * or a Bluetooth socket.
 */
enum class PrinterConnection {
    System,
    Driver,
    Bluetooth;

    companion object {
        @JvmStatic
        fun fromString(value: String?): PrinterConnection =
            values().firstOrNull { it.name.equals(value, true) } ?: Bluetooth
    }
}
