package gr.dorbeno.sfa.utils

import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/**
 * Shows the view when visible is true; otherwise it is GONE, so it takes no room in the layout.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Tints the text cursor with color. Before Android 10 the cursor drawable is only reachable
 * through the TextView's private fields; where they differ the cursor keeps its colour.
 */
fun TextView.setCursorDrawableColor(@ColorInt color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        textCursorDrawable = textCursorDrawable?.mutate()?.apply { setTint(color) }
        return
    }
    tryIgnored {
        val resField = TextView::class.java.getDeclaredField("mCursorDrawableRes").apply { isAccessible = true }
        val drawable = ContextCompat.getDrawable(context, resField.getInt(this))?.mutate() ?: return@tryIgnored
        drawable.setTint(color)
        val editor = TextView::class.java.getDeclaredField("mEditor").apply { isAccessible = true }.get(this)
            ?: return@tryIgnored
        editor.javaClass.getDeclaredField("mCursorDrawable").apply { isAccessible = true }
            .set(editor, arrayOf(drawable, drawable))
    }
}
