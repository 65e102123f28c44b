package gr.dorbeno.sfa.activities.scan.dialogs

import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.concurrent.atomic.AtomicLong

/**
 * A DialogFragment that provides a barcode scanning interface dialog and notifies its Activity
 * so it can respond appropriately.
 */
class ScanDialog : DialogFragment(), BarcodeCallback {

    /**
     * Resolved lazily because the view exists only after onCreateView; touching it earlier throws.
     */
    private val barcode: DecoratedBarcodeView by lazy { requireView().findViewById<DecoratedBarcodeView>(R.id.barcode) }
    private val beeper: BeepManager by lazy { BeepManager(requireActivity()) }
    /**
     * Starts at creation time, so in continuous mode a read within the first interval after the
     * dialog is built is also dropped.
     */
    private val lastScan = AtomicLong(System.currentTimeMillis())

    private val data: Bundle?
        get() =
            arguments?.getBundle(DATA)

    private val continuous: Boolean
        get() =
            arguments?.getBoolean(CONTINUOUS) ?: false

    private val title: String?
        get() =
            arguments?.getString(TITLE)

    // interface implemented by the owning Activity so we can call it once we have results
    interface OnScanListener {
        /**
         * Notify the owning activity on the completion of a bar code scan. Provides the string representation
         * of the barcode as well as the [payload] originally passed in.
         *
         * @param barcode the text read from the barcode
         * @param payload the data passed to [newInstance]
         */
        fun onBarcodeScan(barcode: String, payload: Bundle?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(false)
        return layoutInflater.inflate(R.layout.dialog_scan, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val formats = listOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.UPC_A, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13)
        // Limiting decoders to these formats means other barcode types are never reported.
        barcode.barcodeView.decoderFactory = DefaultDecoderFactory(formats)

        if (continuous) {
            barcode.decodeContinuous(this)
        } else {
            barcode.decodeSingle(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // The camera is resumed and paused with the fragment so it is released while the dialog is
        // not visible.
        barcode.resume()
        // The interval comes from the caller's payload and defaults to 500 ms when there is no
        // payload; it is written to the shared companion field, so the last resumed dialog sets it
        // for every instance.
        SCAN_INTERVAL = data?.getLong("BC_READ_INTERVAL_TIME") ?: 500L
        LogCat.log { "Scan interval time = $SCAN_INTERVAL" }
        setWidthPercent(this, 46)
        dialog?.window?.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
    }

    fun setWidthPercent(fragment: DialogFragment, percentage: Int) {
        // Both sides use the same fraction of the whole screen, e.g. 46 on a 2000x1200 display
        // gives a 920x552 window.
        val percent = percentage.toFloat() / 100
        val dm = Resources.getSystem().displayMetrics
        val rect = dm.run { Rect(0, 0, widthPixels, heightPixels) }
        val percentWidth = rect.width() * percent
        val percentHeight = rect.height() * percent
        fragment.dialog?.window?.setLayout(percentWidth.toInt(), percentHeight.toInt());
    }

    override fun onPause() {
        super.onPause()
        barcode.pause()
    }

    override fun barcodeResult(result: BarcodeResult?) {
        // A null result is ignored, but a single-mode dialog is still dismissed below even when
        // the result carries no text.
        result ?: return
        result.text?.let {
            val currentTime = System.currentTimeMillis()
            // In continuous mode, a read within SCAN_INTERVAL ms of the last accepted one is
            // dropped, so a code held in view is reported once per interval; single mode never
            // throttles because it dismisses after the first result.
            if (continuous && currentTime - lastScan.get() <= SCAN_INTERVAL) {
                return
            }
            lastScan.set(currentTime)
            beeper.playBeepSound()

            val bundle = bundleOf(RESULT to result.text).also { data?.also { bundle -> it.putAll(bundle) } }
            (requireActivity() as? OnScanListener)?.onBarcodeScan(result.text, data)
        }

        if (!continuous) {
            dismiss()
        }
    }

    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
    }

    companion object {
        const val TAG = "ScanDialog"
        const val RESULT = "${TAG}_RESULT"

        private const val DATA = "${TAG}_DATA"
        private const val TITLE = "${TAG}_TITLE"
        private const val CONTINUOUS = "${TAG}_CONTINUOUS"

        var SCAN_INTERVAL: Long = 500

        /**
         * Builds a new scan dialog instance that will notify its [OnScanListener], passing the text
         * read from a barcode scan and other optional [payload].
         *
         * @param title the dialog title, stored in the arguments
         * @param continuous whether to keep scanning after a barcode is read
         * @param payload the data that will be passed to [OnScanListener.onBarcodeScan] along with the read barcode string
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String? = null, continuous: Boolean = false, payload: Bundle? = null): ScanDialog {
            return ScanDialog().apply {
                // All options live in the arguments so they survive the fragment being recreated.
                arguments = bundleOf(DATA to payload, TITLE to title, CONTINUOUS to continuous)
            }
        }
    }
}
