/*
 * Prepares signature images and stamps them into PDF documents. Bitmaps can be recoloured, layered
 * and resized, then saved as PNG files in the PDFs_Signs folder under the app's files directory,
 * which getSignMainPath creates when needed. insertImgToPDF reads a source PDF with iText and
 * writes a copy with the image placed on one page. fetchRelatedDocument downloads a document into
 * the same folder, and the suspend methods return failures as Result values instead of throwing.
 */
package gr.dorbeno.sfa.activities.pdfsignature.repos

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfImage
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.utils.log.LogCat
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inherits its managers, the service and the dispatchers from AppRepository and passes every
 * constructor argument through to it unchanged.
 */
class PDFRepository(
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager,
    dispatchers: IDispatchers = AppDispatchers
) : AppRepository(app, dbm, fm, prefs, client, btm, dispatchers) {

    /**
     * Swaps one exact colour for newColor and leaves every other pixel as it is.
     */
    fun changeSpecificColor(Oldbmp: Bitmap, newColor: Int = Color.WHITE): Bitmap {

        // The copy is always mutable, so setPixel works even when the source is immutable.
        val mutableBitmap = Oldbmp.copy(Oldbmp.config, true)

        // The match is an exact ARGB comparison, so pixels that differ from this value by any
        // amount are left unchanged.
        val oldColor = -3563238

        // Visits every pixel once, so the time grows with width times height.
        for (x in 0 until mutableBitmap.width) {
            for (y in 0 until mutableBitmap.height) {
                if (mutableBitmap.getPixel(x, y) == oldColor) {
                    mutableBitmap.setPixel(x, y, newColor)
                }
            }
        }

        return mutableBitmap
    }

    /**
     * Draws mainBitmap onto a new ARGB_8888 bitmap of the same size, then draws overlayBitmap on
     * top of it.
     */
    fun createOverlayBMP(
        mainBitmap: Bitmap,
        overlayBitmap: Bitmap,
        fullBottomEnd: Boolean,
        move: Int = 0,
        up: Int = 0
    ): Bitmap {

        val widthMain = mainBitmap.width
        val heightMain = mainBitmap.height
        val widthOver = overlayBitmap.width
        val heightOver = overlayBitmap.height

        // Example: a 1000x1400 main and a 200x100 overlay with fullBottomEnd give left 970-194=776
        // and top 1358-97=1261. Without fullBottomEnd they give left 35 and top 1400-100-35=1265.
        val baseLeft = if (fullBottomEnd)
            (widthMain * 0.97 - widthOver * 0.97).toFloat()
        else
            35f

        val baseTop = if (fullBottomEnd)
            (heightMain * 0.97 - heightOver * 0.97).toFloat()
        else
            (mainBitmap.height - overlayBitmap.height - 35).toFloat()

        val marginLeft = baseLeft + move
        // Positive move shifts the overlay right and positive up shifts it higher, because top is
        // measured downward.
        val marginTop = baseTop - up

        val resultedBitmap: Bitmap =
            Bitmap.createBitmap(widthMain, heightMain, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultedBitmap)

        canvas.drawBitmap(mainBitmap, Matrix(), null)
        canvas.drawBitmap(overlayBitmap, marginLeft, marginTop, null)

        return resultedBitmap
    }

    /**
     * getOrThrow turns a failed resize into an exception for the caller.
     */
    fun resizeBMP(bm: Bitmap, new_width: Int, new_height: Int): Bitmap =
        fm.getResizedBitmap(bm, new_width, new_height).getOrThrow

    /**
     * Each call builds the path again, so the folder is recreated if it has been deleted.
     */
    fun getSignMainPath(): File {
        val path = "${app.applicationContext.filesDir.absolutePath}${File.separator}PDFs_Signs"
        val mainPathDir = File(path)
        if (!File(path).exists()) {
            mainPathDir.mkdirs()
            mainPathDir.mkdir()
        }
        return File(path)
    }

    suspend fun fetchRelatedDocument(
        id: String?,
        remoteFileName: String?,
        signId: String?,
        official: Boolean
    ): Result<String> {

        var fileName = ""
        try {
            // Null arguments become empty strings.
            val fileId = id ?: ""
            fileName = remoteFileName ?: ""

            val response = galaxyRequest { token, device ->
                service.downloadRelatedDocument(token, device, fileId)
            }

            if (!response.isSuccessful) {
                return Result.failure("Error: ${response.code()}")
            }

            val body = response.body()
                ?: return Result.failure(getString("Λήφθηκε λάθος απάντηση"))

            // The local file name replaces remoteFileName. Example: official=true and signId "42"
            // give PDFs_Signs/rd_official_42.pdf.
            fileName = "PDFs_Signs${File.separator}rd_${genPDFType(official)}${signId}.pdf"

            body.use { stream ->
                val totalLength = calculateSize(response, stream)
                fm.saveStream(stream.byteStream(), fileName, totalLength)
            }

            LogCat.log { "Downloaded rel doc path = $fileName" }

            // The returned path resolves the same relative name under filesDir.
            return Result.success(File(app.applicationContext.filesDir, fileName).absolutePath)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    /**
     * Writes the bitmap into the signature folder and returns the absolute path of the file.
     */
    fun bmpToImage(bitmap: Bitmap, imgName: String): Result<String> {
        val file = File("${getSignMainPath().absolutePath}${File.separator}$imgName")
        try {
            file.createNewFile()
        } catch (e: IOException) {
            // ignored, opening the stream below creates the file as well
        }
        var fOut: FileOutputStream? = null
        try {
            fOut = FileOutputStream(file)
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        }
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
        try {
            fOut!!.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            fOut!!.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Success depends only on whether the file exists, not on whether the compression
        // succeeded.
        return if (file.exists()) Result.success(file.absolutePath) else Result.failure("Error path")
    }

    /**
     * atPage is zero-based. Unlike the other methods here, failures are thrown rather than
     * returned as a Result.
     */
    fun insertImgToPDF(
        filePDFPath: String,
        finalFilePDFPath: String,
        ImgPath: String,
        atPage: Int,
        signposition: String?,// null or "BOTTOM-RIGHT" places the image at the bottom right
        move: Int = 0,
        up: Int = 0
    ): String {


        LogCat.log(PDFRepositoryInsertImgToPDFClosure(finalFilePDFPath))

        val document = PdfReader(filePDFPath)
        val stamper = PdfStamper(document, FileOutputStream(finalFilePDFPath))
        val signImage = Image.getInstance(ImgPath)

        // Adds the image to the PDF body once, so the drawn image points to that indirect object.
        val refImg = PdfImage(signImage, "", null)
        refImg.put(PdfName("ITXT_SpecialId"), PdfName("123456789"))
        val directImg = stamper.writer.addToBody(refImg)

        signImage.directReference = directImg.indirectReference

        val rightPosX = 20
        val startPosX = 5

        // For the bottom-right case on an A4 page 595 points wide, an image 150 wide gives
        // x=595-150-20=425 and y=20+up. Any other position gives x=155 and y=height+5+up.
        val widthPositionFromRightSide: Float =
            if (signposition != null && signposition != "BOTTOM-RIGHT")
                (signImage.width + startPosX).toFloat()
            else
                (PageSize.A4.width - signImage.width - rightPosX)

        signImage.setAbsolutePosition(
            widthPositionFromRightSide + move,
            if (signposition != null && signposition != "BOTTOM-RIGHT")
                (signImage.height + startPosX).toFloat() + up
            else (20f + up)
        )

        // iText numbers pages from 1, hence the +1.
        val overContent = stamper.getOverContent(atPage + 1)
        overContent.addImage(signImage)
        // The stamper is closed before the reader, which finishes writing finalFilePDFPath.
        stamper.close()
        document.close()

        return finalFilePDFPath
    }


    /**
     * Copies the file to catalogue.pdf in the cache directory, replacing any earlier copy, and
     * returns the original file rather than the copy.
     */
    suspend fun moveFileToCache(file: File): Result<File> {
        try {
            fm.copyFile(file, File(app.cacheDir, "catalogue.pdf")).getOrThrow
            return Result.success(file)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    suspend fun getPdfFiles(): Result<List<File>> {
        try {
            // The list is handed to the closure that runs on Dispatchers.IO and is read back after
            // withContext returns.
            val pdfFiles = AtomicReference<MutableList<File>?>(ArrayList<File>())

            withContext(Dispatchers.IO, PDFRepositoryGetPdfFilesClosure2(pdfFiles))

            return Result.success(pdfFiles.get()!!)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }


    /**
     * Gives the prefix that separates official documents from local ones in the downloaded file
     * names.
     */
    private fun genPDFType(official: Boolean): String =
        if (official) "official_" else "local_"

    companion object {
        const val TAG = "PdfSignRepository"
    }
}
