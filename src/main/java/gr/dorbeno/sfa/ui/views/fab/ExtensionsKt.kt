/*
 * Builds mini floating action buttons labelled with a title and coloured with the theme accent,
 * from a bitmap, a drawable resource id or an icon name. The name overload resolves the name to a
 * resource id and delegates to the id overload. The id overload tints the drawable with the accent
 * text colour.
 */
@file:JvmName("ExtensionsKt")

package gr.dorbeno.sfa.ui.views.fab

import android.content.Context
import android.graphics.Bitmap

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

import com.github.clans.fab.FloatingActionButton

import gr.dorbeno.sfa.ui.AppTheme
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.withTint

fun Context.createFab(bmp: Bitmap, title: String): FloatingActionButton {
    val fab = FloatingActionButton(this, null)
    fab.labelText = title
    fab.colorNormal = AppTheme.Colors.Accent
    fab.colorPressed = AppTheme.Colors.Accent
    // mini button size
    fab.buttonSize = FloatingActionButton.SIZE_MINI
    fab.setImageBitmap(bmp.withTint(AppTheme.Colors.AccentText))
    return fab
}

fun Context.createFab(icon: Int, title: String): FloatingActionButton {
    val fab = FloatingActionButton(this, null)
    fab.labelText = title
    fab.colorNormal = AppTheme.Colors.Accent
    fab.colorPressed = AppTheme.Colors.Accent
    // mini button size
    fab.buttonSize = FloatingActionButton.SIZE_MINI
    // -1 marks no icon, so no drawable is looked up and the button has no image.
    val btnIconDrawable = if (icon != -1) AppCompatResources.getDrawable(this, icon) else null
    if (btnIconDrawable != null) {
        val wrappedDrawable = DrawableCompat.wrap(btnIconDrawable)
        DrawableCompat.setTint(wrappedDrawable, AppTheme.Colors.AccentText)
        fab.setImageDrawable(wrappedDrawable)
    }
    else if (icon != -1)
        fab.setImageResource(icon)
    return fab
}

/**
 * An unknown icon name falls back to -1, which leaves the button without an image.
 */
fun Context.createFab(icon: String, title: String): FloatingActionButton =
    createFab(IconUtils.getIconIdFromName(icon)?:-1, title)
