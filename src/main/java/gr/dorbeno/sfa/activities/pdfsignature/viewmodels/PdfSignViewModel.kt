/*
 * Renders a PDF into one bitmap per page, shows one page at a time through LiveData, and places a
 * signature on the last page. The signature comes either from a drawn CanvasView (checked for ink,
 * trimmed, scaled, previewed) or from a stored image file. saveBody writes the signed PDF through
 * the repository and records its path in curFilePath. manageSave and manageEmail then post an
 * upload command. setPDFPath and setPDFImagesList must run before any save, because saving reads
 * pdfFilePath and pdfMaxArraySize.
 */
package gr.dorbeno.sfa.activities.pdfsignature.viewmodels

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.pdfsignature.commands.PdfSignCommandScreen
import gr.dorbeno.sfa.activities.pdfsignature.repos.PDFRepository
import gr.dorbeno.sfa.ui.CanvasView
import gr.dorbeno.sfa.utils.log.LogCat

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.runBlocking

class PdfSignViewModel(
    application: Application,
    repo: PDFRepository,
    runInit: Boolean = true
) : CoreViewModel<PDFRepository>(application, repo, runInit) {

    fun getSignMainPath(): File = repo.getSignMainPath()

    /**
     * These flags choose whether save and email reuse an existing PDF path or run saveBody.
     * getPDFRelDocExists also sets relDocPDFMode to true when it finds a document.
     */
    private var relDocPDFMode: Boolean = false
    private var loadedFromLocalPdf = false

    fun setRelDocMode(value: Boolean) {
        relDocPDFMode = value
    }

    /**
     * curFilePath is set by saveBody and cleared by clearOrExit. manageSave uploads it as-is in
     * related-document or local-PDF mode.
     */
    fun setCurSignedPdfPath(path: String) {
        curFilePath = path
    }

    fun setLoadedFromLocalPdf(value: Boolean) {
        this.loadedFromLocalPdf = value
    }


    private val _vsblSignViews = MutableLiveData(true)
    val vsblSignViews: LiveData<Boolean> = _vsblSignViews


    private val _vsblGoneView = MutableLiveData(true)
    val vsblGoneViews: LiveData<Boolean> = _vsblGoneView

    private val _vsblSaveButton = MutableLiveData(true)
    val vsblSaveButton: LiveData<Boolean> = _vsblSaveButton

    private val _renameEmailButton = MutableLiveData<String>()
    val renameEmailButton: LiveData<String> = _renameEmailButton

    private val _canvas = MutableLiveData<CanvasView>()
    val canvas: LiveData<CanvasView> = _canvas

    private val _pdfSheet = MutableLiveData<Bitmap>()
    val pdfSheet: LiveData<Bitmap> = _pdfSheet

    /**
     * signPosition is matched against "BOTTOM-END" and "BOTTOM-RIGHT" for the preview overlay. It
     * is passed unchanged to repo.insertImgToPDF.
     */
    private var signPosition: String = ""

    private var curFilePath: String = ""

    private var official = false

    /**
     * The default is not blank, so generateSignedPDFName builds a name even before setPDFPath
     * runs. Only null or blank yields "".
     */
    private var pdfFilePath: String? = "path not set"
    private var pdfImages: MutableList<Bitmap> = mutableListOf()
    /**
     * pdfMaxArraySize is the last page index (size - 1), or -1 for an empty list. The signature is
     * always applied at this index.
     */
    private var pdfViewCounter = 0
    private var pdfMaxArraySize = 0

    private var signPath: String = "path/sign.png"
    /**
     * When true, saveBody signs with the stored file at signMainpath/signName instead of the
     * canvas drawing.
     */
    private var signPathExists = false
    private var signName: String = "sign.png"
    private var signMainpath: String = "path/main/"
    private var signID: String = "ID"

    /**
     * move and up are never interpreted here. They are forwarded as-is to the repository's overlay
     * and PDF insertion.
     */
    private var move = 0
    private var up = 0

    /**
     * postValue can be called from any thread. If several posts land before the main thread runs,
     * only the last one is delivered.
     */
    fun hideShowSaveBtn(visible: Boolean) {
        _vsblSaveButton.postValue(visible)
    }

    fun setViewsAsGone(visible: Boolean) {
        _vsblGoneView.postValue(visible)
    }

    fun setOfficialLocal(official: Boolean) {
        this.official = official
    }

    fun renameSaveEmailButtontoEmail() {
        _renameEmailButton.postValue("Email")
    }

    fun setViewsAsInvisible(visible: Boolean) {
        _vsblSignViews.postValue(visible)
    }

    fun setMoveUpOffs(move: Int = 0,up:Int = 0) {
        this.move = move
        this.up = up
    }

    fun setSignMainPath(mainPath: String) {
        signMainpath = mainPath
    }

    fun setSignExists(exists: Boolean) {
        signPathExists = exists
    }

    fun setSignPath(path: String) {
        // Every hyphen is removed, so "a-b/sign.png" is stored as "ab/sign.png".
        signPath = path.replace("-", "")
    }

    fun setSignName(name: String) {
        signName = name
    }

    fun setSignID(signID: String) {
        this.signID = signID
    }

    /**
     * Returns at the first pixel that differs from backColor, so only an all-background bitmap is
     * fully scanned (width × height getPixel calls). The comparison is exact ARGB, so a
     * transparent pixel counts as ink against opaque white.
     */
    private fun checkSignInserted(bitmap: Bitmap, backColor: Int = Color.WHITE): Boolean {
        for (i in 0 until bitmap.width) {
            for (j in 0 until bitmap.height) {
                if (bitmap.getPixel(i, j) != backColor) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Decodes the file into a bitmap, then runs the same column-by-column scan for any pixel other
     * than backColor.
     */
    fun checkSignInserted(imgPath: String, backColor: Int = Color.WHITE): Boolean {
        val bitmap = BitmapFactory.decodeFile(imgPath)
        for (i in 0 until bitmap.width) {
            for (j in 0 until bitmap.height) {
                if (bitmap.getPixel(i, j) != backColor) {
                    return true
                }
            }
        }
        return false
    }

    fun setSignPosition(signpos: String) {
        signPosition = signpos
    }

    /**
     * The result map always holds "exists" and "path". A failed list or file fetch gives
     * false/"error", no matching document gives false/"", and success gives true with the fetched
     * path.
     */
    fun getPDFRelDocExists(official: Boolean, id: String): Map<String, String> {
        val pdfExists: MutableMap<String, String> = mutableMapOf()

        val pdfType = if (official) "official" else "local"

        // runBlocking blocks the calling thread until the repository call finishes.
        val relDocIds = runBlocking {
            repo.fetchRelatedDocumentsAsList(id)
        }

        if (relDocIds.hasError) {
            pdfExists["exists"] = "false"
            pdfExists["path"] = "error"
            return pdfExists
        }

        // Takes the first related document whose description contains "official" or "local",
        // depending on the flag.
        val relDoc = relDocIds.value?.find { it.fileDescription.contains(pdfType) }

        if (relDoc != null) {
            val fileRes = runBlocking {
                repo.fetchRelatedDocument(
                    relDoc.fileId,
                    relDoc.fileName,
                    id,
                    official)
            }
            if (!fileRes.hasError) {
                LogCat.log { "relPdf found, pdfPath: ${fileRes.value}"
                }
                relDocPDFMode = true
                pdfExists["exists"] = "true"
                pdfExists["path"] = fileRes.value
            } else {
                pdfExists["exists"] = "false"
                pdfExists["path"] = "error"
            }
        } else {
            pdfExists["exists"] = "false"
            pdfExists["path"] = ""
        }
        return pdfExists
    }

    fun nextPDFImage() {
        // Example: with 3 pages pdfMaxArraySize is 2, and at counter 2 the check 3 <= 2 fails, so
        // nothing changes.
        if ((pdfViewCounter + 1) <= pdfMaxArraySize) {
            pdfViewCounter += 1
            _pdfSheet.postValue(pdfImages[pdfViewCounter])
        }
    }

    fun prevPDFImage() {
        // Stops at page 0; the counter never goes negative.
        if ((pdfViewCounter - 1) >= 0) {
            pdfViewCounter -= 1
            _pdfSheet.postValue(pdfImages[pdfViewCounter])
        }
    }

    fun clearOrExit(canvas: CanvasView) {
        // A canvas with no ink closes the dialog. Otherwise the drawing and the preview are reset
        // and the dialog stays open.
        val bitmap = repo.changeSpecificColor(canvas.bitmap)
        if (!checkSignInserted(bitmap)) {
            command.postValue(PdfSignCommandScreen.CloseDialog)
        } else {
            // recoverSignedPage must run before insertedSign is cleared, because it acts only
            // while the flag is true.
            curFilePath = ""
            recoverSignedPage()
            insertedSign = false
            command.postValue(PdfSignCommandScreen.ClearCanvas)
        }
    }


    fun closeDialog() {
        command.postValue(PdfSignCommandScreen.CloseDialog)
    }

    fun manageSave(canvas: CanvasView, screenSizeInches: Double, orientation: String) {
        var path = ""
        // In related-document or local-PDF mode nothing is re-signed; the existing curFilePath is
        // used.
        if (relDocPDFMode || loadedFromLocalPdf) {
            path = curFilePath
        } else {
            path = saveBody(canvas, screenSizeInches, orientation)
        }

        // "no-path" is the failure value from saveBody. relDocPDFMode suppresses the upload
        // entirely.
        if (path != "no-path" && !relDocPDFMode) {
            command.postValue(
                PdfSignCommandScreen.UploadToRelatedDocs(
                    optionID = 1,
                    finalPDFPath = path,
                    relDocID = signID,
                    loadedFromRelDocs = false
                )
            )
        }
    }

    /**
     * Picks a divisor for each axis from how much of the canvas the trimmed signature fills: half
     * or more selects the larger divisor. Example: canvas 1000x500, trimmed 600x200 on a 10-inch
     * landscape screen gives ratios 60 and 40, so WIDTH=11 and HEIGHT=5.5.
     */
    private fun computeDimsPerc(
        mainBitmap: Bitmap,
        trimmedBitmap: Bitmap,
        screenInch: Int,
        screenOrientation: String
    ): Map<String, Float> {

        val bmpWidth = mainBitmap.width
        val bmpHeight = mainBitmap.height

        val trimmedBMPwidth = trimmedBitmap.width
        val trimmedBMPheight = trimmedBitmap.height

        // The integer division truncates before roundToInt, so 599*100/1000 yields 59, not 60.
        val widthRatio = (trimmedBMPwidth * 100 / bmpWidth).toDouble().roundToInt()
        val heightRatio = (trimmedBMPheight * 100 / bmpHeight).toDouble().roundToInt()

        val dimsMap: MutableMap<String, Float> = mutableMapOf()
        // screenInch is an Int, so this branch means 9 or more. The caller rounds first, so 8.6
        // inches counts as large and 8.4 does not.
        if (screenInch > 8.5) {
            if (widthRatio >= 50) {
                dimsMap["WIDTH"] = if (screenOrientation.equals("landscape", true)) 11f else 12f
            } else {
                dimsMap["WIDTH"] = if (screenOrientation.equals("landscape", true)) 5.5f else 6.5f
            }
            if (heightRatio >= 50) {
                dimsMap["HEIGHT"] = 11f
            } else {
                dimsMap["HEIGHT"] = 5.5f
            }
        } else {
            if (widthRatio >= 50) {
                dimsMap["WIDTH"] = 6f
            } else {
                dimsMap["WIDTH"] = 3.5f
            }
            if (heightRatio >= 50) {
                dimsMap["HEIGHT"] = 6f
            } else {
                dimsMap["HEIGHT"] = 3.5f
            }
        }
        return dimsMap
    }

    /**
     * cleanImgPage holds the unsigned last page captured by setPDFImagesList. recoverSignedPage
     * puts it back after a preview.
     */
    private var cleanImgPage: Bitmap? = null

    private var signedImgPage: Bitmap? = null
    /**
     * insertedSign is true once a preview overlay replaced the last page; it gates
     * recoverSignedPage.
     */
    private var insertedSign: Boolean = false

    /**
     * The overlay is drawn on whatever is currently the last page. A second call without
     * recoverSignedPage stacks a new signature on the earlier one. The view then jumps to that
     * page.
     */
    private fun showSignBMPOnPDF(resizedBMP: Bitmap) {
        // The !! throws if the repository returns null.
        val pageSig = createOverlayBMP(
            pdfImages[pdfMaxArraySize],
            resizedBMP,
            signPosition == "BOTTOM-END" || signPosition == "BOTTOM-RIGHT",move, up
        )!!

        setCurPDFViewImage(pageSig)
        pdfViewCounter = pdfMaxArraySize
        pdfImages[pdfViewCounter] = pageSig
        signedImgPage = pageSig
        insertedSign = true
    }

    /**
     * Same flow as showSignBMPOnPDF, but the overlay is decoded from a stored image file.
     */
    fun showSignImageOnPDF(signImgFile: File) {

        val signBitmap = BitmapFactory.decodeFile(signImgFile.absolutePath)

        val signedPage = createOverlayBMP(
            pdfImages[pdfMaxArraySize] ,
            signBitmap ,
            signPosition == "BOTTOM-END" || signPosition == "BOTTOM-RIGHT",move,up
        )!!

        setCurPDFViewImage(signedPage)
        pdfViewCounter = pdfMaxArraySize
        pdfImages[pdfViewCounter] = signedPage
        signedImgPage = signedPage
        insertedSign = true
    }

    /**
     * Returns the signed PDF path, or "no-path" when the canvas is empty or the signature image
     * cannot be saved.
     */
    private fun saveBody(
        canvas: CanvasView,
        screenInch: Double,
        screenOrientation: String
    ): String {

        val pdfFinalPath: String
        var noPath = "no-path"

        if (!signPathExists) {

            var bitmap = repo.changeSpecificColor(canvas.bitmap)

            // Only the canvas branch checks for ink; the stored-file branch below assumes the file
            // holds a signature.
            if(!checkSignInserted(bitmap)) {

                command.postValue(PdfSignCommandScreen.ShowToast(getString("Παρακαλώ βάλτε την υπογραφή σας πριν αποθηκεύσετε το παραστατικό")))

                return noPath
            }

            // Cropping to the ink bounds makes the size ratios in computeDimsPerc measure the
            // signature, not the empty canvas.
            val trimmedBitmap = trimBorders(bitmap)

            //          SIGNATURE PART STARTS HERE

            val dims = computeDimsPerc(bitmap, trimmedBitmap, screenInch.roundToInt(), screenOrientation)

            val widthDivisor = dims["WIDTH"]!!
            val heightDivisor = dims["HEIGHT"]!!

            val trimmedBMPwidth = trimmedBitmap.width
            val trimmedBMPheight = trimmedBitmap.height

            // Continuing the computeDimsPerc example: 600/11 rounds to 55 and 200/5.5 rounds to
            // 36, so the signature is resized to 55x36.
            val widthToPxl = (trimmedBMPwidth / widthDivisor).roundToInt()
            val heightToPxl = (trimmedBMPheight / heightDivisor).roundToInt()

            bitmap = repo.resizeBMP(trimmedBitmap, widthToPxl, heightToPxl)

            //          SIGNATURE PART ENDS HERE

            if (!signPathExists) {

                showSignBMPOnPDF(bitmap)

            }

            // The resized bitmap is written under signName, and the returned value is the image
            // path passed to insertImgToPDF.
            val preSavedBitmap = repo.bmpToImage(bitmap, signName)

            if (preSavedBitmap.hasError) return noPath

            val signedPdfPath = generateSignedPDFName(pdfFilePath, signID)

            // The signature goes on the last page, matching the preview.
            pdfFinalPath = insertImgToPDF(
                pdfFilePath!!,
                signedPdfPath,
                preSavedBitmap.value!!,
                pdfMaxArraySize,
                signPosition,
                move, up
            )

            LogCat.log { "TEL1: Final path = $pdfFinalPath" }
            curFilePath = pdfFinalPath


        } else {
            // This branch shows no preview and does not touch insertedSign; it inserts the stored
            // image directly.
            val signPath = File(signMainpath, signName).absolutePath

            val signedPdfPath = generateSignedPDFName(pdfFilePath, signID)

            pdfFinalPath = insertImgToPDF(
                pdfFilePath!!,
                signedPdfPath,
                signPath,
                pdfMaxArraySize,
                signPosition,
                move,
                up
            )
            LogCat.log { "TEL2: Final path = $pdfFinalPath" }
            curFilePath = pdfFinalPath
        }
        return pdfFinalPath
    }

    private fun getPDFType(): String {
        return if (official) "official" else "local"
    }

    /**
     * Example: official=true and newName "123" gives "official_123.pdf" inside the repository's
     * sign directory. A null or blank initialPath returns "".
     */
    fun generateSignedPDFName(initialPath: String?, newName: String): String {
        if (initialPath.isNullOrBlank()) return ""
        return File(repo.getSignMainPath(), "${getPDFType()}_${newName}.pdf").absolutePath
    }


    /**
     * Normal mode signs first and uploads the result. The other modes upload pdfFilePath (not
     * curFilePath) with loadedFromRelDocs=true. Both use optionID 2, unlike manageSave's 1.
     */
    fun manageEmail(canvas: CanvasView, screenSizeInches: Double, orientation: String) {
        if (!relDocPDFMode && !loadedFromLocalPdf) {
            val path = saveBody(canvas, screenSizeInches, orientation)
            LogCat.log { "path = $path" }
            if (path != "no-path") {
                command.postValue(
                    PdfSignCommandScreen.UploadToRelatedDocs(
                        optionID = 2,
                        finalPDFPath = path,
                        relDocID = signID,
                        loadedFromRelDocs = false
                    )
                )
            }
        } else {
            val path = pdfFilePath ?: ""
            if (path != "") {
                command.postValue(
                    PdfSignCommandScreen.UploadToRelatedDocs(
                        optionID = 2,
                        finalPDFPath = path,
                        relDocID = signID,
                        loadedFromRelDocs = true
                    )
                )
            }
        }
    }

    fun setPDFPath(pdfPath: String?) {
        pdfFilePath = pdfPath
    }

    /**
     * Only undoes a preview. If cleanImgPage is null the list keeps the signed page, but the view
     * still jumps to the last page.
     */
    private fun recoverSignedPage() {
        if (insertedSign) {
            cleanImgPage?.let {
                pdfImages[pdfMaxArraySize] = it
            }
            pdfViewCounter = pdfMaxArraySize
            setCurPDFViewImage(pdfImages[pdfViewCounter])
        }
    }

    fun setCanvas(canvas: CanvasView) {
        _canvas.postValue(canvas)
    }

    fun setCurPDFViewImage(img: Bitmap) {
        _pdfSheet.postValue(img)
    }

    /**
     * Returns 1 when the file exists, even if it has no pages, and 0 after posting a toast when it
     * does not.
     */
    fun setPDFImagesList(filePath: String): Int {
        if (File(filePath).exists()) {
            val file = File(filePath)
            pdfImages = pdfToBitmaps(file)
            // For an empty PDF this becomes -1, and any later signing step indexes pdfImages with
            // it.
            pdfMaxArraySize = pdfImages.size - 1

            LogCat.log { "Bitmap list size = ${pdfImages.size}" }

            if (pdfImages.isNotEmpty()) {
                // The clean copy is taken before any overlay replaces this slot. The page shown is
                // the one at the current counter, which is 0 on a fresh instance.
                cleanImgPage = pdfImages[pdfMaxArraySize]
                setCurPDFViewImage(pdfImages[pdfViewCounter])
            }


        } else {
            command.postValue(PdfSignCommandScreen.ShowToast("Δεν υπάρχει το αρχείο pdf"))

            return 0
        }
        return 1
    }

    // Crops the bitmap to the bounding box of its non-white pixels
    private fun trimBorders(bmp: Bitmap): Bitmap {
        val width: Int = bmp.width
        val height: Int = bmp.height
        var left: Int = 0
        var top: Int = 0
        var right: Int = width - 1
        var bottom: Int = height - 1
        var pixel: Int = 0
        @Suppress("LABEL_NAME_CLASH")
        LOOP@ for (x: Int in 0..width - 1) {
            for (y: Int in 0..height - 1) {
                pixel = bmp.getPixel(x, y)

                // Color.WHITE is opaque white (0xFFFFFFFF), so each scan stops at the first pixel
                // that is not pure white. If every pixel is white, left and top stay 0 and right and
                // bottom stay at the far edges, so the whole bitmap is returned uncropped.
                if (pixel != Color.WHITE) {
                    left = x
                    break@LOOP
                }
            }
        }

        // Row-by-row scan from the top; the first row with ink becomes top.
        @Suppress("LABEL_NAME_CLASH")
        LOOP@ for (y: Int in 0..height - 1) {
            for (x: Int in 0..width - 1) {
                pixel = bmp.getPixel(x, y)

                if (pixel != Color.WHITE) {
                    top = y
                    break@LOOP
                }
            }
        }

        // Scans columns from the right edge inward to find the last column with ink.
        @Suppress("LABEL_NAME_CLASH")
        LOOP@ for (x: Int in width - 1 downTo 0) {
            for (y: Int in 0..height - 1) {
                pixel = bmp.getPixel(x, y)

                if (pixel != Color.WHITE) {
                    right = x
                    break@LOOP
                }
            }
        }

        // Scans rows from the bottom upward to find the last row with ink.
        @Suppress("LABEL_NAME_CLASH")
        LOOP@ for (y: Int in height - 1 downTo 0) {
            for (x: Int in 0..width - 1) {
                pixel = bmp.getPixel(x, y)

                if (pixel != Color.WHITE) {
                    bottom = y
                    break@LOOP
                }
            }
        }

        // Bounds are inclusive, hence + 1. Example: ink in columns 10..59 gives a width of 50.
        val newWidth = right - left + 1
        val newHeight = bottom - top + 1

        LogCat.log { "width: $newWidth, height: $newHeight" }

        return Bitmap.createBitmap(bmp, left, top, newWidth, newHeight)
    }

    /**
     * Each page is rendered at its own reported width and height, so page bitmaps can differ in
     * size.
     */
    private fun pdfToBitmaps(pdfFile: File): MutableList<Bitmap> {
        val bitmaps: MutableList<Bitmap> = ArrayList()
        ParcelFileDescriptor.open(
            pdfFile,
            ParcelFileDescriptor.MODE_READ_ONLY
        ).use { descriptor ->
            PdfRenderer(descriptor).use { pdfRenderer ->
                val pageCount = pdfRenderer.pageCount
                for (i in 0 until pageCount) {
                    // PdfRenderer allows only one open page at a time. use closes each page before
                    // the next opens, and the renderer and descriptor close after the loop.
                    pdfRenderer.openPage(i).use { page ->
                        val bitmap = Bitmap.createBitmap(
                            page.width,
                            page.height,
                            Bitmap.Config.ARGB_8888
                        )
                        // With no clip and no transform, the page is scaled to fill the whole
                        // bitmap.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmaps.add(bitmap)
                    }
                }
            }
        }
        return bitmaps
    }

    /**
     * Delegates to the repository. fullBottomEnd is true only for the "BOTTOM-END" and
     * "BOTTOM-RIGHT" positions chosen by the callers.
     */
    private fun createOverlayBMP(
        mainBitmap: Bitmap, overlayBitmap: Bitmap,
        fullBottomEnd: Boolean, move: Int = 0, up: Int = 0): Bitmap? {
        return repo.createOverlayBMP(mainBitmap, overlayBitmap, fullBottomEnd, move, up)
    }

    /**
     * Delegates to the repository. atPage is the zero-based index into pdfImages that the callers
     * pass as pdfMaxArraySize.
     */
    private fun insertImgToPDF(
        filePDFPath: String,
        finalFilePDFPath: String,
        imgPath: String,
        atPage: Int,
        signposition: String,
        move: Int = 0,
        up: Int = 0
    ): String {
        return repo.insertImgToPDF(filePDFPath, finalFilePDFPath, imgPath, atPage, signposition, move, up)
    }
}
