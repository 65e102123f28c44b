/*
 * Holds the app's theme colors and spacing as global values and applies them to toolbars, search
 * views and floating action menus. setTheme picks a light or dark style, resolves each color
 * attribute under that style into Colors and reads the spacing into Dimensions. The applyTo
 * methods then read those stored values, so setTheme has to run first; until then every value is
 * -1. All state is static and shared by every caller.
 */
package gr.dorbeno.sfa.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuItemCompat
import com.github.clans.fab.FloatingActionMenu
import gr.dorbeno.sfa.R
import java.util.Locale

object AppTheme {
    object Colors {
        @JvmStatic var Primary = -1; internal set
        @JvmStatic var PrimaryDark = -1; internal set
        @JvmStatic var PrimaryLight = -1; internal set
        @JvmStatic var PrimaryText = -1; internal set
        @JvmStatic var Accent = -1; internal set
        @JvmStatic var AccentLight = -1; internal set
        @JvmStatic var AccentDark = -1; internal set
        @JvmStatic var AccentText = -1; internal set
        @JvmStatic var Highlight = -1; internal set
        @JvmStatic var HighlightDark = -1; internal set
        @JvmStatic var HighlightLight = -1; internal set
        @JvmStatic var HighlightText = -1; internal set
        @JvmStatic var Panel = -1; internal set
        @JvmStatic var Error = -1; internal set
        @JvmStatic var ErrorText = -1; internal set

        @JvmStatic var Background = -1; internal set
        @JvmStatic var Foreground = -1; internal set

        // "?name" refers to a theme color, anything else is parsed as a color string
        @JvmStatic
        fun resolveColor(color: String): Int? {
            return if (!color.startsWith("?")) {
                Color.parseColor(color)
            } else when(color.substring(1).lowercase(Locale.getDefault())) {
                "primary" -> Primary
                "primarydark" -> PrimaryDark
                "primarylight" -> PrimaryLight
                "primarytext" -> PrimaryText
                "accent" -> Accent
                "accentdark" -> AccentDark
                "accentlight" -> AccentLight
                "accenttext" -> AccentText
                "highlight" -> Highlight
                "highlightdark" -> HighlightDark
                "highlightlight" -> HighlightLight
                "highlighttext" -> HighlightText
                "error" -> Error
                "errortext" -> ErrorText
                "backcolor" -> Background
                "forecolor" -> Foreground
                else -> null;
            }
        }
    }

    object Dimensions {
        @JvmStatic var Padding = -1; internal set
        @JvmStatic var Margin = -1; internal set
    }

    /**
     * With resolveRefs set to true, an attribute that points to another resource is followed to
     * its final value. If the attribute isn't found, the TypedValue keeps its default data of 0.
     */
    private fun resolve(theme: Resources.Theme, attrId: Int): Int {
        val value = TypedValue()
        theme.resolveAttribute(attrId, value, true)
        return value.data
    }

    enum class Theme(val value: Int) {
        Light(0),
        Dark(1);

        companion object {
            @JvmStatic
            fun fromValue(value: String?): Theme {
                return when (value) {
                    "1" -> Dark
                    else -> Light
                }
            }
        }
    }

    @JvmStatic
    var currentTheme = -1
        private set

    @JvmStatic
    fun setTheme(context: Context, theme: Theme) {
        val newTheme = when (theme) {
            Theme.Dark -> R.style.AppTheme_Dark
            else -> R.style.AppTheme_Light
        }

        // Asking again for the style already applied does nothing, so the colors are not
        // re-resolved.
        if (newTheme == currentTheme) {
            return
        }

        currentTheme = newTheme

        // Wrapping the context with the chosen style makes the attributes below resolve under that
        // style rather than the context's own theme.
        val ctxTheme = ContextThemeWrapper(context, currentTheme).theme
        Colors.Primary = resolve(ctxTheme, R.attr.colorPrimary)
        Colors.PrimaryDark = resolve(ctxTheme, R.attr.colorPrimaryDark)
        Colors.PrimaryLight = resolve(ctxTheme, R.attr.colorPrimaryLight)
        Colors.PrimaryText = resolve(ctxTheme, R.attr.colorPrimaryText)
        Colors.Accent = resolve(ctxTheme, R.attr.colorAccent)
        Colors.AccentDark = resolve(ctxTheme, R.attr.colorAccentDark)
        Colors.AccentLight = resolve(ctxTheme, R.attr.colorAccentLight)
        Colors.AccentText = resolve(ctxTheme, R.attr.colorAccentText)
        Colors.Highlight = resolve(ctxTheme, R.attr.colorHighlight)
        Colors.HighlightDark = resolve(ctxTheme, R.attr.colorHighlightDark)
        Colors.HighlightLight = resolve(ctxTheme, R.attr.colorHighlightLight)
        Colors.HighlightText = resolve(ctxTheme, R.attr.colorHighlightText)
        Colors.Panel = resolve(ctxTheme, R.attr.colorPanel)
        // The error colors come from the colorWarn attributes.
        Colors.Error = resolve(ctxTheme, R.attr.colorWarn)
        Colors.ErrorText = resolve(ctxTheme, R.attr.colorWarnText)
        Colors.Foreground = resolve(ctxTheme, R.attr.colorForeground)
        Colors.Background = resolve(ctxTheme, R.attr.colorBackground)

        // The dimensions come from the context's resources, not the wrapped theme, and
        // getDimension's pixel value is truncated by toInt.
        Dimensions.Margin = context.resources.getDimension(R.dimen.margin).toInt()
        Dimensions.Padding = context.resources.getDimension(R.dimen.padding).toInt()
    }

    @JvmStatic
    fun applyTo(fabMenu: FloatingActionMenu) {
        val icon = fabMenu.menuIconView
        // Tints the menu icon's drawable with AccentText, so the icon stands out against the
        // accent-colored button.
        DrawableCompat.setTint(icon.drawable, Colors.AccentText)
    }

    @JvmStatic
    fun applyTo(toolbar: Toolbar) {
        toolbar.setBackgroundColor(Colors.Primary)
        toolbar.setTitleTextColor(Colors.PrimaryText)

        // Tint every icon currently in the menu
        for (i in 0 until toolbar.menu.size()) {
            val menuItem = toolbar.menu.getItem(i)
            MenuItemCompat.setIconTintList(menuItem, ColorStateList.valueOf(Colors.PrimaryText))

            // If the menu item has a SearchView, theme it specifically
            val searchView = menuItem.actionView as? SearchView
            searchView?.let { applyTo(it) }
        }
    }

    /**
     * Looks up the search view's inner parts by their AppCompat ids, and the safe calls skip any
     * part missing from this layout. Every icon, the text and the hint all get PrimaryText.
     */
    private fun applyTo(view: SearchView) {
        view.findViewById<TextView>(R.id.search_badge)?.setTextColor(Colors.PrimaryText);
        view.findViewById<ImageView>(R.id.search_button)?.setColorFilter(Colors.PrimaryText);
        view.findViewById<ImageView>(R.id.search_mag_icon)?.setColorFilter(Colors.PrimaryText);
        view.findViewById<ImageView>(R.id.search_close_btn)?.setColorFilter(Colors.PrimaryText);
        view.findViewById<ImageView>(R.id.search_go_btn)?.setColorFilter(Colors.PrimaryText);
        view.findViewById<ImageView>(R.id.search_voice_btn)?.setColorFilter(Colors.PrimaryText);

        view.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)?.setTextColor(Colors.PrimaryText)
        view.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)?.setHintTextColor(Colors.PrimaryText)

    }
}
