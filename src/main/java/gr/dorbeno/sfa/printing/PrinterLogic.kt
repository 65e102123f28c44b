package gr.dorbeno.sfa.printing

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.printing.enums.Encoding
import gr.dorbeno.sfa.printing.enums.NewLine
import gr.dorbeno.sfa.utils.log.LogCat

import java.nio.charset.Charset
import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prints text to the paired Bluetooth printer at [address] over a serial (RFCOMM) connection,
 * following the printer's [settings]: the init string goes first, line ends follow the setting's
 * new line, the text is encoded in the setting's code page and sent in packets of at most
 * maxPacketSize bytes with sleepTime milliseconds between them.
 */
internal class PrinterLogic(
    val printer: IPrinterFragment,
    private val address: String,
    private val settings: Printer.Settings,
    private val adapter: IBluetoothAdapter,
    private val dispatchers: IDispatchers = AppDispatchers
) : CoroutineScope {

    private val job: CompletableJob = SupervisorJob()

    /**
     * Work starts on the UI dispatcher and hops to IO for the connection, so printer callbacks
     * run on the UI dispatcher.
     */
    override val coroutineContext: CoroutineContext = job + dispatchers.UI

    /**
     * Text waiting for the user to turn Bluetooth on; gotResult sends it once that is done.
     */
    private var pendingData: String? = null

    val working: Boolean get() = pendingData != null || job.children.any { it.isActive }

    fun gotResult(requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_ENABLE_BT) return
        val data = pendingData ?: return
        pendingData = null
        if (resultCode == Activity.RESULT_OK) {
            print(data)
        } else {
            printer.gotError(Exception("Bluetooth must be enabled to print"))
        }
    }

    fun print(data: String) {
        if (!adapter.isEnabled) {
            pendingData = data
            printer.sendRequest(BluetoothAdapter.ACTION_REQUEST_ENABLE, REQUEST_ENABLE_BT)
            return
        }
        launch {
            try {
                val device = adapter.pairedDevices.firstOrNull { it.address.equals(address, true) }
                    ?: throw Exception("The printer $address is not paired with this device")
                val text = LayoutParser.parseHex(settings.init) + toPrinterText(data)
                if (settings.debug) {
                    LogCat.log(TAG) { "Printing to ${device.address} with ${settings.name}:\n$text" }
                }
                val bytes = text.toByteArray(charsetOf(settings.encoding))
                withContext(dispatchers.IO) { send(device, bytes) }
                printer.success()
            } catch (e: Throwable) {
                when (e) {
                    is Exception -> printer.gotError(e)
                    else -> printer.gotError(Exception(e.message, e))
                }
            }
        }
    }

    /**
     * Line ends become the setting's new line (Default keeps them as given); non-breaking spaces
     * stay only for printers whose setting allows them, the others get plain spaces.
     */
    private fun toPrinterText(data: String): String {
        val lineEnd = when (settings.newLine) {
            NewLine.CRLF -> "\r\n"
            NewLine.CR -> "\r"
            NewLine.LF -> "\n"
            NewLine.Default -> null
        }
        val text = if (lineEnd == null) data else data.replace(LINE_END, lineEnd)
        return if (settings.nbsp) text else text.replace('\u00A0', ' ')
    }

    private suspend fun send(device: BluetoothDevice, bytes: ByteArray) {
        val socket: BluetoothSocket = if (settings.secure)
            device.createRfcommSocketToServiceRecord(SERIAL_UUID)
        else
            device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID)
        socket.use {
            it.connect()
            val output = it.outputStream
            val packetSize = settings.maxPacketSize.coerceAtLeast(1)
            var start = 0
            while (start < bytes.size) {
                val count = minOf(packetSize, bytes.size - start)
                output.write(bytes, start, count)
                output.flush()
                start += count
                if (settings.sleepTime > 0) delay(settings.sleepTime)
            }
        }
    }

    companion object {
        const val TAG = "PrinterLogic"
        const val REQUEST_ENABLE_BT = 7301

        /**
         * Standard UUID of the Bluetooth serial port profile.
         */
        private val SERIAL_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        private val LINE_END = Regex("\r\n|\r|\n")

        /**
         * The 737 printers take the Greek DOS code page; the others the Windows Greek one.
         */
        private fun charsetOf(encoding: Encoding): Charset = when (encoding) {
            Encoding.Cp737, Encoding.Epson737, Encoding.Seiko737 -> Charset.forName("Cp737")
            else -> Charset.forName("windows-1253")
        }
    }
}
