/*
 * Static, null-tolerant helpers for parsing, testing, truncating, defaulting and joining strings.
 */
package gr.dorbeno.sfa.utils;

public class StringUtils {

    public static Integer toIntOrNull(String intAsString) {
        // Any Throwable yields null, so null, "abc" or "3000000000" (past int range) all return
        // null.
        try {
            return Integer.parseInt(intAsString);
        } catch (Throwable t) {
        }
        return null;
    }

    public static boolean isNullOrEmpty(String value) {
        return (value == null || value.equals(""));
    }

    public static boolean isNullOrBlank(String str) {
        // trim drops characters up to space, so "  \t" is blank though not empty.
        if (str == null || str.trim().length() <= 0) {
            return true;
        }
        return false;
    }

    public static String sampleString(String str, int maxLength) {
        if (isNullOrEmpty(str)) {
            return "";
        }
        // maxLength must not be negative for non-empty input, since substring would throw.
        if (str.length() <= maxLength) {
            return str;
        } else {
            return str.substring(0, maxLength);
        }
    }

    public static String getValueOrDefault(String value, String defaultValue) {
        // An empty value also gets the default.
        if (isNullOrEmpty(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public static String joinToString(CharSequence delimiter, CharSequence... cs) {
        if (delimiter == null || cs == null || cs.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (CharSequence charSequence : cs) {
            // With ", " and "a","b" this builds ", a, b", cut to "a, b"; null elements append as
            // "null".
            builder.append(delimiter).append(charSequence);
        }
        // drop the leading delimiter
        return builder.substring(delimiter.length());
    }
}
