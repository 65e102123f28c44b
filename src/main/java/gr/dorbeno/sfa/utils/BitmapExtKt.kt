package gr.dorbeno.sfa.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/**
 * Apply a color tint on Bitmap
 *
 * @param color : color to apply
 * @return The tinted Bitmap
 */
fun Bitmap.withTint(color: Int): Bitmap {
    val paint = Paint()
    // SRC_IN keeps the source alpha and replaces every color with the tint, so only the shape is
    // kept.
    paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    val tinted: Bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(tinted)
    canvas.drawBitmap(this, 0f, 0f, paint)
    return tinted
}
