package gr.dorbeno.sfa.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.TypedValue

import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileInputStream
import java.io.IOException

fun Context.getBitmapFromAsset(filePath: String, options: BitmapFactory.Options): Bitmap? {
    var bitmap: Bitmap? = null
    try {
        // When downloads are in use, filePath is a filesystem path; otherwise it is relative to
        // the app's assets.
        val stream = if (ImageUtils.getUsesDownloads())
            FileInputStream(File(filePath))
        else
            assets.open(filePath)

        // Returns null if the data cannot be decoded; an IOException also leaves the result null.
        bitmap = BitmapFactory.decodeStream(stream, null, options)
    } catch (ignore: IOException) {
    }

    return bitmap
}

fun Context.imageExists(imagePath: String, isItemImage: Boolean? = null): Boolean =
        if (ImageUtils.getUsesDownloads())
            File(imagePath).exists()
        else {
            var fileExist: Boolean = false
            try {
                // Builds the app's files/images path by hand under the data directory; any
                // exception counts as not found.
                fileExist = File(Environment.getDataDirectory().path + "/data/" + packageName + "/files/images/" + imagePath).exists()
            } catch (ex: Exception) {

            }
            fileExist
        }

fun Context.getResourceColor(resourceID: Int): Int {
    return ContextCompat.getColor(this, resourceID)
}

fun Context.getResourceColor(resourceID: Int, alpha: Int): Int {
    return ContextCompat.getColor(this, resourceID).withAlpha(alpha)
}

/**
 * Keeps the RGB channels and replaces only alpha, which should be 0 to 255.
 */
fun Int.withAlpha(alpha: Int): Int =
        Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))

fun Context.getAttrColor(attrId: Int, resolve: Boolean = true): Int {
    val typedValue = TypedValue()
    this.theme.resolveAttribute(attrId, typedValue, resolve)
    // With resolve true, references are followed, so data holds the final value; otherwise it may
    // be a resource ID.
    return typedValue.data
}

fun Context.getDrawableResource(resourceID: Int): Drawable? = ContextCompat.getDrawable(this, resourceID)

fun Bitmap.withTint(color: Int): Bitmap {
    val paint = Paint()
    // SRC_IN keeps the source's alpha and paints every visible pixel in the given color, so the
    // shape stays and only its color changes.
    paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    val bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmapResult)
    canvas.drawBitmap(this, 0f, 0f, paint)
    return bitmapResult
}

/**
 * Bitmap.createBitmap rejects zero or negative sizes, so an empty drawable becomes a 1x1 bitmap.
 */
private fun nonZero(value: Int) = if (value > 0) value else 1

fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable) {
        // Returns the drawable's own bitmap rather than a new one.
        return bitmap
    }

    val width = nonZero(if (bounds.isEmpty) intrinsicWidth else bounds.width())
    val height = nonZero(if (bounds.isEmpty) intrinsicHeight else bounds.height())

    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        // Changes this drawable's bounds to fill the new bitmap.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
    }
}

/**
 * Drops the alpha byte, e.g. 0x80FF8000 gives "#FF8000".
 */
fun Int.toHex(): String = String.format("#%06X", 0xFFFFFF and this)
