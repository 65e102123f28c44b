/*
 * Turns any Drawable into a Bitmap, returning a BitmapDrawable's own bitmap and otherwise painting
 * into a new ARGB_8888 bitmap; a global usesDownloads flag sits alongside.
 */
package gr.dorbeno.sfa.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object ImageUtils {

    @JvmStatic
    public var usesDownloads = false
}

/**
 * Bitmap.createBitmap throws on sizes below 1, so such sizes become 1.
 */
private fun nonZero(value: Int) = if (value > 0) value else 1

fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable) {
        return bitmap
    }

    val width = nonZero(if (bounds.isEmpty) intrinsicWidth else bounds.width())
    val height = nonZero(if (bounds.isEmpty) intrinsicHeight else bounds.height())

    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
    }
}
