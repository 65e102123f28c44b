/*
 * Applies a single-color tint to a drawable and returns the drawable the caller should use.
 */
package gr.dorbeno.sfa.utils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

fun Drawable.tinted(color: Int): Drawable {
    // Vector drawables are tinted in place and returned as the same instance.
    if (this is VectorDrawableCompat) {
        this.setTintList(ColorStateList.valueOf(color))
    } else  if (this is  VectorDrawable) {
        this.setTintList(ColorStateList.valueOf(color))
    } else { //Generic path for all other kinds of drawables
        // Other drawables are wrapped so DrawableCompat can apply the tint, then unwrapped for the
        // caller.
        val wrapDrawable = DrawableCompat.wrap(this)
        DrawableCompat.setTint(wrapDrawable, color)
        return DrawableCompat.unwrap(wrapDrawable)
    }

    return this
}
