/*
 * Shows a full-screen dialog that previews a PDF page by page as bitmaps and lets the user draw a
 * signature on a canvas, while the view model loads, saves and emails. initializeView reads the
 * launch arguments built by newInstance and sets up the canvas. initVM then picks a start state by
 * checking which PDF and signature files already exist under the view model's sign folder. The
 * view model reports back through observed values (page bitmap, view visibility, button label) and
 * through commands handled in executeCommand. On an upload command, the result goes to the host
 * activity as a DialogFinishedListener, and the dialog closes two seconds later.
 */
package gr.dorbeno.sfa.activities.pdfsignature

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.activities.pdfsignature.commands.PdfSignCommandScreen
import gr.dorbeno.sfa.activities.pdfsignature.viewmodels.PdfSignViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.CanvasView
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.utils.log.LogCat

import java.io.File

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

import org.apache.commons.lang3.BooleanUtils

/**
 * PDFSign Dialog
 */
class PdfSignDialog : CoreDialogFragment<PdfSignViewModel>() {
    /**
     * Each view is looked up with requireView on first use and that lookup is reused, so none of
     * these may be touched before the dialog's view exists.
     */
    private val canvasView by lazy { requireView().findViewById<CanvasView>(R.id.canvasView) }
    private val saveBtn by lazy { requireView().findViewById<Button>(R.id.saveSign) }
    private val saveEmailBtn by lazy { requireView().findViewById<Button>(R.id.saveEmailSign) }
    private val clearBtn by lazy { requireView().findViewById<Button>(R.id.clearSign) }
    private val nextImg by lazy { requireView().findViewById<Button>(R.id.next) }
    private val prevImg by lazy { requireView().findViewById<Button>(R.id.prev) }
    private val pdfView by lazy { requireView().findViewById<ImageView>(R.id.previewPdf) }

    /**
     * Where the signature goes on the page. initializeView replaces it with the launch argument,
     * or with BOTTOM-RIGHT when there are no arguments.
     */
    private var signPos = "BOTTOM-END"
    /**
     * The caller's bundle, read for the official flag and handed back unchanged in the result
     * bundle of managePDF.
     */
    private var payload = bundleOf()

    override val layout = R.layout.draw_sign_screen
    override val vmClass = PdfSignViewModel::class.java
    override val height = MATCH_PARENT

    /**
     * Set only when initVM shows an existing signature image on the PDF.
     */
    private var signImageExist = false

    private var signImagePath = "path/sign.png"
    /**
     * Signature image name from the arguments, for example 123_official.png. initVM derives the
     * sign id, the image file and the PDF file names from it.
     */
    private var declaredSignPath = ""

    /**
     * Chooses official or local file names through genPDFType, and decides whether a failed
     * download closes the dialog.
     */
    private var official = true

    /**
     * Signature offsets from the MOVE and UP entries of the offset map, passed to the view model
     * as move then up.
     */
    private var up = 0
    private var move = 0

    override fun initializeView(savedInstanceState: Bundle?) {
        with(nextImg) { setBackgroundResource(R.drawable.ic_arrow_right) }
        with(prevImg) { setBackgroundResource(R.drawable.ic_arrow_left) }


        with(canvasView) {
            setColorBackground(R.color.darkBlueHighlight)
            setColorMarker(R.color.darkBlueOnSecondary)


            // Large screens get thicker strokes. Only a rounded diagonal of 9 or more passes the
            // check, so 8.5 inches rounds to 9 and gets 11, while 8.4 rounds to 8 and gets 6.
            val inch = screenInInches()
            val stroke = if (inch.roundToInt() > 8.5) 11.0f else 6.0f
            setStrokeWidth(stroke)
        }

        with(pdfView) { backgroundTintList = ColorStateList.valueOf(Color.WHITE) }

        clearBtn.text = getString("Καθ/σμός")
        saveBtn.text = getString("Αποθ/ση")
        saveEmailBtn.text = getString("Αποθ/ση & Email")

        LogCat.log { "PDF Path@@ = ${arguments?.getString(SIGNED_PDF_PATH)}" }
        // Arguments are null only if the fragment was created without newInstance, and then these
        // defaults apply.
        signPos = arguments?.getString(PDF_SIGN_POSITION) ?: "BOTTOM-RIGHT"
        payload = arguments?.getBundle(PDF_PAYLOAD) ?: bundleOf()

        official = payload.getBoolean("pdf_sign_official", true)
        declaredSignPath = arguments?.getString(SIGN_PATH) ?: "sign.png"


        // getInt already yields 0 for a missing key, so the fallback matters only when there are
        // no arguments at all.
        up = arguments?.getInt(SIGN_OFFSET_2) ?: 0
        move = arguments?.getInt(SIGN_OFFSET_1) ?: 0
        LogCat.log { "DeclaredSignPDF = $declaredSignPath" }

        // Locks unless the caller allowed rotation. onResume repeats this after onStop has
        // unlocked.
        if (arguments?.getBoolean(ALLOWS_ROTATION) != true) {
            lockOrientation(true)
        }

        initVM()
    }

    /**
     * Lock the screen rotation
     */
    fun lockOrientation(lock: Boolean) {
        // The sensor variants keep the current portrait or landscape orientation but still let the
        // device turn it upside down.
        if (lock) {
            val orientation = resources.configuration.orientation
            val currentOrientation =
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

            activity?.requestedOrientation = currentOrientation
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Releases the lock so the hosting activity can rotate again while the dialog is stopped.
     */
    override fun onStop() {
        super.onStop()
        lockOrientation(false)
    }

    private fun genPDFType(): String = if (official) "official" else "local"

    /**
     * Picks the start state from the view model's sign folder, checked in this order: an untouched
     * copy, then a signed or related-document PDF, then a stored signature image, then a related
     * document the view model looks up. For 123_official.png with official true, the file names
     * are official_123.pdf, us_official_123.pdf and rd_official_123.pdf. The image is the declared
     * name with hyphens removed.
     */
    private fun initVM() {
        vm.setOfficialLocal(official)


        val signId = declaredSignPath.replace("_official.png", "")
            .replace("_local.png", "")

        val image = File(vm.getSignMainPath(), declaredSignPath.replace("-", ""))
        val pdf = File(vm.getSignMainPath(), "${genPDFType()}_$signId.pdf")


        val pdfExists = pdf.exists()


        val pdfUntouched = File(vm.getSignMainPath(), "us_${genPDFType()}_$signId.pdf")

        val pdfUntouchedExists = pdfUntouched.exists()

        val gonePdf = File(vm.getSignMainPath(), "rd_${genPDFType()}_$signId.pdf")

        val isFromRel = gonePdf.exists()

        // Prefers the PDF without a prefix and falls back to the rd_ copy, which may not exist
        // either.
        val existingPdf = if (File(vm.getSignMainPath(), "${genPDFType()}_$signId.pdf").exists())
            File(vm.getSignMainPath(), "${genPDFType()}_$signId.pdf")
        else File(vm.getSignMainPath(), "rd_${genPDFType()}_$signId.pdf")


        // An untouched copy wins over every other file. It is shown with no sign, sign path or
        // offsets, at the bottom right.
        if (pdfUntouchedExists) {
            LogCat.log(PdfSignDialogInitVMClosure)

            signImageExist = false
            vm.setSignExists(false)
            vm.setViewsAsInvisible(false)
            vm.setLoadedFromLocalPdf(true)
            vm.setPDFPath(pdfUntouched.absolutePath)
            vm.setCurSignedPdfPath(pdfUntouched.absolutePath)
            vm.setSignPosition("BOTTOM-RIGHT")
            vm.setPDFImagesList(pdfUntouched.absolutePath)
            vm.setSignPath("")
            vm.setSignMainPath("")
            vm.setMoveUpOffs(0, 0)
            vm.setSignName("")
            vm.setSignID(signId)


        } else if (existingPdf.exists()) {
            LogCat.log(PdfSignDialogInitVMClosure2)
            signImageExist = false
            vm.setSignExists(false)
            // If the rd_ file exists, related-document mode is set even when the unprefixed PDF is
            // the one loaded. In that mode the save button is hidden and the email button is
            // renamed.
            if (isFromRel) {

                vm.setViewsAsGone(false)
                vm.setRelDocMode(true)
                vm.renameSaveEmailButtontoEmail()

                vm.hideShowSaveBtn(false)


            } else if (pdfExists) {

                vm.setViewsAsInvisible(false)
                vm.setLoadedFromLocalPdf(true)
            }
            vm.setPDFPath(existingPdf.absolutePath)
            vm.setCurSignedPdfPath(existingPdf.absolutePath)
            vm.setSignPosition("BOTTOM-RIGHT")
            vm.setPDFImagesList(existingPdf.absolutePath)

            vm.setCanvas(canvasView)
            vm.setSignPath("")
            vm.setSignMainPath("")
            vm.setMoveUpOffs(0, 0)
            vm.setSignName("")
            vm.setSignID(signId)





        } else if (image.exists() && !image.isDirectory &&
            vm.checkSignInserted(image.absolutePath)
        ) {
            // Reached when no PDF exists but the stored signature image is a regular file that the
            // view model accepts. The image is drawn on the caller's PDF, and the PDF path
            // argument is required here because the !! throws without it.
            LogCat.log(PdfSignDialogInitVMClosure3)

            vm.setViewsAsInvisible(false)

            signImagePath = image.absolutePath
            signImageExist = true


            vm.setSignExists(true)
            vm.showSignImageOnPDF(image)


            // The sign name keeps the suffix but drops hyphens. The sign id keeps hyphens but
            // drops the suffix.
            val secondName = declaredSignPath.replace("-", "")
            vm.setPDFPath(arguments?.getString(SIGNED_PDF_PATH))
            vm.setSignPosition(signPos)
            vm.setPDFImagesList(arguments?.getString(SIGNED_PDF_PATH)!!)

            vm.setCanvas(canvasView)
            vm.setSignPath(image.absolutePath)
            vm.setSignMainPath(vm.getSignMainPath().absolutePath)
            vm.setMoveUpOffs(move, up)
            vm.setSignName(secondName)
            vm.setSignID(signId)




        } else {


            // The returned map is read by key. The exists value goes through
            // BooleanUtils.toBoolean, so a missing or unrecognised value counts as false, and a
            // path equal to error marks a failed lookup.
            val pdfRel = vm.getPDFRelDocExists(official, signId)
            if (BooleanUtils.toBoolean(pdfRel["exists"])) {
                LogCat.log(PdfSignDialogInitVMClosure4)
                val relDocPath = pdfRel["path"] ?: ""
                vm.setViewsAsGone(false)
                vm.hideShowSaveBtn(false)


                vm.renameSaveEmailButtontoEmail()

                vm.setPDFPath(relDocPath)
                vm.setSignPosition("BOTTOM-RIGHT")
                vm.setPDFImagesList(relDocPath)
                vm.setSignPath("")
                vm.setSignMainPath("")
                vm.setCurSignedPdfPath(relDocPath)
                vm.setSignID(signId)


            } else if (!BooleanUtils.toBoolean(pdfRel["exists"]) && pdfRel["path"] == "error") {
                // For an official document the failure ends the dialog: a message appears, then
                // the dialog closes two seconds later. A local document carries on as a new
                // signature on the caller's PDF.
                if (official) {
                    executeCommand(PdfSignCommandScreen.ShowToast(getString("Δεν κατέστη δυνατό να ληφθεί το αρχείο pdf")))
                    Handler().postDelayed({
                        vm.closeDialog()
                    }, 2000)
                } else {
                    val secondName = declaredSignPath.replace("-", "")
                    vm.setPDFPath(arguments?.getString(SIGNED_PDF_PATH))
                    vm.setSignPosition(signPos)
                    vm.setPDFImagesList(arguments?.getString(SIGNED_PDF_PATH)!!)

                    vm.setSignPath(image.absolutePath)
                    vm.setSignMainPath(vm.getSignMainPath().absolutePath)
                    vm.setMoveUpOffs(move, up)
                    vm.setSignName(secondName)

                    vm.setSignID(
                        declaredSignPath.replace("_official.png", "")
                            .replace("_local.png", "")
                    )


                }
            } else {


                // Nothing is stored yet, so a new signature is drawn on the caller's PDF at the
                // requested position and offsets.
                val secondName = declaredSignPath.replace("-", "")
                vm.setPDFPath(arguments?.getString(SIGNED_PDF_PATH))
                vm.setSignPosition(signPos)
                vm.setPDFImagesList(arguments?.getString(SIGNED_PDF_PATH)!!)

                vm.setSignPath(image.absolutePath)
                vm.setSignMainPath(vm.getSignMainPath().absolutePath)
                vm.setMoveUpOffs(move, up)
                vm.setSignName(secondName)

                vm.setSignID(
                    declaredSignPath.replace("_official.png", "")
                        .replace("_local.png", "")
                )

            }
        }


    }

    override fun setUpListeners() {

        // Save and email both pass the screen diagonal and the orientation along with the canvas.
        nextImg.setOnClickListener { vm.nextPDFImage() }
        prevImg.setOnClickListener { vm.prevPDFImage() }
        saveBtn.setOnClickListener { vm.manageSave(canvasView, screenInInches(), orientationStr()) }
        saveEmailBtn.setOnClickListener { vm.manageEmail(canvasView, screenInInches(), orientationStr()) }
        clearBtn.setOnClickListener { vm.clearOrExit(canvasView) }
    }

    /**
     * Anything other than portrait, including an undefined orientation, is reported as LANDSCAPE.
     */
    private fun orientationStr(): String {
        val orientation = resources.configuration.orientation
        return if (orientation == Configuration.ORIENTATION_PORTRAIT)
            "PORTRAIT"
        else "LANDSCAPE"
    }

    /**
     * Each view-model value drives one view update below, and the page bitmap is drawn into the
     * preview.
     */
    override fun setUpObservers(vm: PdfSignViewModel) {

        observe(vm.pdfSheet, ::setPDFImage)
        observe(vm.vsblSignViews, ::setVisibilityViews)
        observe(vm.vsblSaveButton, ::setSaveButtonVisibility)
        observe(vm.renameEmailButton, ::renameEmailBtn)



        observe(vm.vsblGoneViews, ::setGoneViewsVisibility)

    }

    private fun renameEmailBtn(text: String){

        saveEmailBtn.text = text
    }

    private fun setSaveButtonVisibility(visible: Boolean){

        saveBtn.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * When hidden, the canvas and clear button keep their space in the layout.
     */
    private fun setVisibilityViews(value: Boolean) {
        val visibility = if (value) View.VISIBLE else View.INVISIBLE
        canvasView?.visibility = visibility
        clearBtn?.visibility = if (!value) View.INVISIBLE else View.VISIBLE

    }

    /**
     * Works like setVisibilityViews, except that a hidden clear button becomes GONE and gives up
     * its space. The canvas is only made invisible.
     */
    private fun setGoneViewsVisibility(value: Boolean) {

        val visibility = if (value) View.VISIBLE else View.INVISIBLE

        canvasView?.visibility = visibility
        clearBtn?.visibility = if (!value) View.GONE else View.VISIBLE

    }


    /**
     * Returns true for the four commands handled here and false for any other.
     */
    override fun executeCommand(command: ScreenCommand): Boolean {

        when (command) {
            is PdfSignCommandScreen.ShowToast -> showSnackBar(command.msg)
            is PdfSignCommandScreen.CloseDialog -> dialog?.dismiss()
            is PdfSignCommandScreen.ClearCanvas -> clearCanvas()

            is PdfSignCommandScreen.UploadToRelatedDocs -> {
                managePDF(
                    command.optionID,
                    command.finalPDFPath,
                    command.relDocID,
                    command.loadedFromRelDocs
                )
            }

            else -> return false
        }
        return true

    }

    private fun managePDF(
        optionID: Int,
        finalPDFPath: String,
        relDocID: String,
        loadedFromRelDocs: Boolean
    ) {

        // A missing id comes through as 0 from getInt. It becomes -1 only when there are no
        // arguments.
        val dialogID = arguments?.getInt(PDF_SIGN_DIALOG_ID) ?: -1
        // Option 1 maps to BUTTON_POSITIVE, and every other option maps to BUTTON_NEGATIVE.
        val dialogResult = if (optionID == 1) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE

        val bundleResult = bundleOf(
            PDF_SIGN_OUT_PATH to finalPDFPath,
            PDF_PAYLOAD to payload,
            PDF_REL_DOC_ID to relDocID,
            LOADED_FROM_REL_DOCS to loadedFromRelDocs
        )


        // Only an activity implementing DialogFinishedListener receives the result. Otherwise
        // nothing is sent, but the dialog still closes.
        val dialogFinishedListener =
            activity as? DialogFinishedListener

        dialogFinishedListener?.onDialogFinished(
            dialog,
            dialogID,
            dialogResult,
            bundleResult
        )



        // The dialog stays open for two more seconds after the result is sent, then dismisses.
        Handler().postDelayed({ dialog?.dismiss() }, 2000)
    }

    /**
     * Returns the physical diagonal in inches by dividing the pixel sizes by the x and y densities
     * and combining them by Pythagoras. A 1080 by 1920 screen at 400 dpi gives 2.7 and 4.8 inches,
     * squares of 7.29 and 23.04, and a diagonal of about 5.51. Requires an attached activity,
     * since the window manager is taken with !!.
     */
    private fun screenInInches(): Double {
        val wm = activity?.windowManager!!
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        var width = metrics.widthPixels
        var height = metrics.heightPixels
        // real size includes window decorations (status bar/menu bar)
        try {
            val realSize = Point()
            Display::class.java.getMethod("getRealSize", Point::class.java)
                .invoke(display, realSize)
            width = realSize.x
            height = realSize.y
        } catch (e: Exception) { }
        val metricsB = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metricsB)
        // Despite their names, these hold squared inches, which are summed before the square root.
        val mWidthInches =
            (width / metricsB.xdpi).toDouble().pow(2.0)
        val mHeightInches =
            (height / metricsB.ydpi).toDouble().pow(2.0)
        LogCat.log(PdfSignDialogScreenInInchesClosure(mWidthInches, mHeightInches))

        return sqrt(mWidthInches + mHeightInches)

    }

    /**
     * Repaints the canvas with the same colour that initializeView set as its background.
     */
    private fun clearCanvas() {
        canvasView?.clearView(
            ResourcesCompat.getColor(
                resources, R.color.darkBlueHighlight, null
            )
        )
    }

    private fun setPDFImage(pdf: Bitmap) {

        pdfView.setImageBitmap(pdf)
    }

    /**
     * Every resume makes the dialog closable by back or by a touch outside it.
     */
    override fun onResume() {
        super.onResume()
        isCancelable = true
        dialog?.setCanceledOnTouchOutside(true)
        if (arguments?.getBoolean(ALLOWS_ROTATION) != true) {
            lockOrientation(true)
        }
    }


    companion object {


        const val MAIN_SIGNS_FOLDER = "PDFs_Signs"

        /**
         * Public keys of the result bundle sent by managePDF.
         */
        const val PDF_SIGN_OUT_PATH = "PDF_SIGN_OUT_PATH"

        const val PDF_PAYLOAD = "PDF_PAYLOAD"
        const val PDF_REL_DOC_ID = "PDF_RELATED_DOCUMENT_ID"
        const val LOADED_FROM_REL_DOCS = "LOADED_FROM_RELATED_DOCUMENTS_PDF"

        /**
         * Argument keys, used only by the bundle built in newInstance and the reads in this class.
         */
        private const val SIGNED_PDF_PATH = "PDF_PATH"
        private const val SIGN_PATH = "SIGN_PATH"
        private const val SIGN_OFFSET_1 = "SIGN_OFFSET_MOVE"
        private const val SIGN_OFFSET_2 = "SIGN_OFFSET_UP"
        private const val PDF_SIGN_POSITION = "SIGN_POSITION"
        private const val PDF_SIGN_DIALOG_ID = "PDF_SIGN_DIALOG_ID"
        private const val ALLOWS_ROTATION = "ALLOW_DEVICE_ROTATION"

       const val TAG = "PdfSignDialog"

        /**
         * Builds the dialog through newInstance and shows it under TAG.
         */
        fun show(
            fm: FragmentManager,
            id: Int,
            pdfPath: String,
            signPosition: String,
            payload: Bundle,
            allowRotation: Boolean,
            signPath: String,
            offset: Map<String, Int>? = null
        ) {
            newInstance(id, pdfPath, signPosition, payload, allowRotation, signPath, offset).show(
                fm,
                TAG
            )
        }

        /**
         * Packs all launch values into the arguments that initializeView and initVM read. The
         * offsets come from the MOVE and UP keys, and each is 0 when missing or when there is no
         * map.
         */
        fun newInstance(
            id: Int,
            pdfPath: String,
            signPosition: String,
            payload: Bundle,
            allowRotation: Boolean = false,
            signPath: String,
            offset: Map<String, Int>?
        ): PdfSignDialog {
            val args = Bundle()

            args.putInt(PDF_SIGN_DIALOG_ID, id)
            args.putString(SIGNED_PDF_PATH, pdfPath)
            args.putString(PDF_SIGN_POSITION, signPosition)
            args.putBoolean(ALLOWS_ROTATION, allowRotation)
            args.putString(SIGN_PATH, signPath)
            args.putBundle(PDF_PAYLOAD, payload)
            args.putInt(SIGN_OFFSET_1, offset?.get("MOVE") ?: 0)
            args.putInt(SIGN_OFFSET_2, offset?.get("UP") ?: 0)

            val fragment = PdfSignDialog()
            fragment.arguments = args
            return fragment
        }
    }

}
