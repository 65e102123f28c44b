/*
 * Number helpers: a cached en-US locale for locale-independent formatting, a dp-to-pixel
 * conversion, and a readable file-size string.
 */
package gr.dorbeno.sfa.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.util.Locale;

public class NumberUtils {

    private static Locale invariantLocale;

    public static Locale getInvariantLocale() {
        if (invariantLocale == null) {
            invariantLocale = new Locale("en", "US");
        }
        return invariantLocale;
    }

    /**
     * Converts a density-independent value to pixels with the display density and truncates any
     * fraction toward zero.
     */
    public static int toDP(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Picks the unit by size and keeps at most one decimal: 512 gives "512 B", 1536 gives "1.5
     * KB", and 1048576 gives "1 MB". The decimal separator follows the default locale.
     */
    public static String convertToAppropriateSize(long fileSize) {
        DecimalFormat format = new DecimalFormat("##.#");
        if (fileSize >= 1024 ) {
            if (fileSize < 1024 * 1024) {
                return format.format((double) fileSize / 1024) + " KB";
            } else {
                return format.format(fileSize / 1024 / 1024.0) + " MB";
            }
        } else {
            return format.format(fileSize) + " B";
        }
    }
}
