@file:JvmName("ContextExtKt")

package gr.dorbeno.sfa.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.github.clans.fab.FloatingActionButton

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.ui.utils.IconUtils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Walks the wrapper chain through baseContext until an AppCompatActivity is found; returns null
 * when the chain ends without one.
 */
fun Context.getActivity(): AppCompatActivity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is AppCompatActivity) {
            return context
        }
        context = (context as ContextWrapper).baseContext
    }
    return null
}

/**
 * Create a FloatingActionButton for the corresponding Context
 *
 * @param bmp                 The FAB bitmap image
 * @param title               The FAB title
 * @return The corresponding FloatingActionButton
 */
fun Context.createFab(bmp: Bitmap, title: String): FloatingActionButton {
    return FloatingActionButton(this, null)
            .also { fab ->
                fab.labelText = title
                fab.colorNormal = getAttrColor(R.attr.colorSecondary)
                // Pressed uses the same color as normal, so pressing gives no color change.
                fab.colorPressed = fab.colorNormal
                fab.buttonSize = FloatingActionButton.SIZE_MINI
                fab.setImageBitmap(bmp.withTint(getAttrColor(R.attr.colorOnSecondary)))
            }
}

/**
 * Create a FloatingActionButton for the corresponding Context
 *
 * @param icon                 The FAB icon res name
 * @param title               The FAB title
 * @return The corresponding FloatingActionButton
 */
fun Context.createFab(icon: String, title: String): FloatingActionButton {
    val iconId = IconUtils.getIconIdFromName(icon)
    // An unknown icon name becomes -1, which the Int overload leaves without an image.
    return createFab(iconId ?: -1, title)
}

/**
 * Create a FloatingActionButton for the corresponding Context
 *
 * @param icon                 The FAB icon
 * @param title               The FAB title
 * @return The corresponding FloatingActionButton
 */
fun Context.createFab(icon: Int, title: String): FloatingActionButton {
    return FloatingActionButton(this, null)
            .also { fab ->
                fab.labelText = title
                fab.colorNormal = getAttrColor(R.attr.colorSecondary)
                fab.colorPressed = fab.colorNormal
                fab.buttonSize = FloatingActionButton.SIZE_MINI
                if (icon != -1) AppCompatResources.getDrawable(this, icon)?.let {
                    val wrapped = DrawableCompat.wrap(it);
                    DrawableCompat.setTint(wrapped, getAttrColor(R.attr.colorOnSecondary))
                    fab.setImageDrawable(wrapped)
                } ?: fab.setImageResource(icon)
            }
}

/**
 * Any failure while parsing or resolving, such as a malformed color string, falls back to the
 * given color. Null and unknown "?" names also return the fallback.
 */
fun Context.resolveColor(color: String?, fallback: Int): Int = try {
    color?.let { resolveColor(it) } ?: fallback
} catch (ignored: Throwable) {
    fallback
}

/**
 * A leading "?" names a theme attribute, matched without regard to case; any other text goes to
 * Color.parseColor. An unknown attribute name returns null.
 */
fun Context.resolveColor(color: String): Int? {
    return if (color.startsWith("?")) {
            val attribute =
                    when (color.substring(1).lowercase(Locale.ENGLISH)) {
                        "accent" -> R.attr.colorSecondary
                        "accentlight" -> R.attr.colorSecondaryLight
                        "accentdark" -> R.attr.colorSecondaryDark
                        "error" -> R.attr.colorError
                        "errortext", "onerror", "coloronerror" -> R.attr.colorOnError
                        "primary" -> R.attr.colorPrimary
                        "primarylight" -> R.attr.colorPrimaryLight
                        "primarydark" -> R.attr.colorPrimaryDark
                        "secondary" -> R.attr.colorSecondary
                        "primarytext", "onprimary", "coloronprimary" -> R.attr.colorOnPrimary
                        "accenttext", "coloronsecondary", "onsecondary" -> R.attr.colorOnSecondary
                        "backcolor" -> android.R.attr.colorBackground
                        "forecolor", "onsurface", "onbackground", "coloronbackground" -> R.attr.colorOnBackground
                        "coloronhighlight", "onhighlight", "highlighttext" -> R.attr.colorOnHighlight
                        "highlight" -> R.attr.colorHighlight
                        "highlightlight" -> R.attr.colorHighlightLight
                        "highlightdark" -> R.attr.colorHighlightDark
                        "surface", "surfacecolor" -> R.attr.colorSurface
                        "colorerror" -> R.attr.colorError
                        else -> return null
                    }

            // References are resolved, so an attribute that points to a color resource gives the
            // final color value.
            TypedValue().also { tv ->
                theme.resolveAttribute(attribute, tv, true)
            }.data
        } else {
            Color.parseColor(color)
        }
}

@JvmOverloads
fun Context.getAttrColor(@AttrRes attrRes: Int, resolveRefs: Boolean = true): Int {
    return TypedValue().also { tv ->
        theme.resolveAttribute(attrRes, tv, resolveRefs)
    }.data
}

/**
 * Return the color that best contrast the given [color]
 *
 * @param color The color to contrast
 * @return The best contrast color (black or white)
 */
fun Context.textOnColor(color: Int): Int {
    // With alpha 150 or below the color is treated as see-through, so the contrast is worked out
    // against the theme background.
    val baseColor = if (Color.alpha(color) <= 150) {
        getAttrColor(R.attr.colorBackground)
    } else color
    // Counting the perceptive luminance - human eye favors green color...
    return if ((0.299 * Color.red(baseColor)
            + 0.587 * Color.green(baseColor)
            + 0.114 * Color.blue(baseColor)) / 255 > 0.5) Color.BLACK else Color.WHITE
}

/**
 * Return a Drawable corresponding to the resource id
 * @param resourceID Resource ID
 * @return the Drawable
 */
fun Context.getDrawableResource(resourceID: Int): Drawable? = ContextCompat.getDrawable(this, resourceID)

/**
 * Return a Bitmap based on the asset in the provided file path
 * @param filePath The asset file path
 * @return The Bitmap found or null if not found
 */
fun Context.getBitmapFromAsset(filePath: String, options: BitmapFactory.Options): Bitmap? {
    var bitmap: Bitmap? = null
    // The stream is not closed here. An open failure returns null.
    try {
        val inputStream: InputStream = assets.open(filePath)
        bitmap = BitmapFactory.decodeStream(inputStream, null, options)
    } catch (ignore: IOException) {
    }
    return bitmap
}

/**
 * Check whether an image exists in the app's internal images directory.
 *
 * @param imagePath          The image path relative to the images directory
 * @param isItemImage        Currently unused
 * @return true if the image file exists
 */
@JvmOverloads
fun Context.imageExists(imagePath: String, isItemImage: Boolean? = null): Boolean {
    var exist = false
    try {
        // The path is built from the data directory and the package name, for example
        // "/data/data/<package>/files/images/" followed by imagePath.
        val rootDirPath = Environment.getDataDirectory().path + "/data/" + this.packageName + "/files/images/"
        // Any exception is treated as the file not existing.
        exist = File(rootDirPath + imagePath).exists()
    } catch (ignore: Exception) {
    }
    return exist
}

/**
 * Return the color from resources
 *
 * @param [colorId] - Resource id of color
 * @return the corresponding color
 */
fun Context.getResourceColor(colorId: Int): Int {
    return ContextCompat.getColor(this, colorId);
}

/**
 * Return the color from resources with custom alpha color
 *
 * @param [colorId] - Resource id of color
 * @param [alpha] - Int value 0-to-255 to set the alpha color
 * @return the corresponding color
 */
fun Context.getResourceColor(colorId: Int, alpha: Int): Int {
    // The resource color keeps its RGB and its alpha is replaced with the given value from 0 to
    // 255.
    return getResourceColor(colorId).withAlpha(alpha)
}
