/*
 * Converts loosely typed values to booleans and numbers. The boolean checks compare trimmed,
 * lower-cased text against pipe-delimited lists. The numeric converters dispatch on the runtime
 * type, and for other types they format through the en-US locale from NumberUtils and parse the
 * result back. Null input gives false or zero, and a numeric conversion that throws returns zero.
 */
package gr.dorbeno.sfa.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class ValueUtils {

    /**
     * Each value sits between pipes, so a lookup of "|" + value + "|" matches only whole entries:
     * "1" matches but "10" does not.
     */
    public final static String TRUE_VALUES = "|true|!false|1|!0|";
    public final static String BOOL_VALUES = "|true|!true|false|!false|1|!1|0|!0|";
    private static String[] trueValuesArray;

    public static String[] getTrueValues() {
        if (trueValuesArray == null) {
            // The pipe is escaped because split takes a regular expression, in which a bare pipe
            // means alternation.
            trueValuesArray = TRUE_VALUES.split("\\|");
        }
        return trueValuesArray;
    }

    public static boolean isBool(String v) {
        if (v == null) {
            return false;
        } else {
            // Accepts "true", "false", "1" and "0", each also with a leading "!", so " FALSE "
            // counts as a bool but "yes" does not.
            return BOOL_VALUES.contains("|" + v.trim().toLowerCase() + "|");
        }
    }

    public static boolean isTrue(String v) {
        if (v == null) {
            return false;
        } else {
            // "!false" and "!0" count as true, while "!true" and "!1" are not in this list, so
            // isTrue("!1") is false.
            return TRUE_VALUES.contains("|" + v.trim().toLowerCase(Locale.ENGLISH) + "|");
        }
    }

    public static boolean getBool(String v) {
        if (StringExtKt.isNullOrBlank(v)) {
            return false;
        } else {
            // Checks the same four true spellings directly instead of using the pipe list, and
            // ignores case only for the word forms.
            return v.trim().equalsIgnoreCase("true") ||
                    v.trim().equals("1") ||
                    v.trim().equalsIgnoreCase("!false") ||
                    v.trim().equals("!0");
        }
    }

    public static double doubleFromObject(Object aObject) {
        if (aObject == null) {
            return 0;
        }
        try {
            if (aObject instanceof Double) {
                return (double) aObject;
            } else if (aObject instanceof Float) {
                return (float) aObject;
            } else if (aObject instanceof String) {
                // Strings use Java's fixed dot syntax, so "1,5" throws and returns 0.
                return Double.parseDouble((String) aObject);
            } else {
                // Other types are formatted with the en-US locale, without grouping separators,
                // and parsed back.
                NumberFormat nf = NumberFormat.getNumberInstance(NumberUtils.getInvariantLocale());
                // Without grouping, 12345 formats as "12345" and not "12,345", which parseDouble
                // could not read. The format also keeps at most three fraction digits by default,
                // so 1.23456 becomes 1.235.
                nf.setGroupingUsed(false);
                return Double.parseDouble(nf.format(aObject));
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Each numeric path rounds half-up to the given scale, so with scale 2 the string "2.345"
     * becomes 2.35. Null, other types and failures return a zero of scale 0 instead of the
     * requested scale.
     */
    public static BigDecimal bigDecimalFromObject(Object aObject, int scale) {
        BigDecimal dec = new BigDecimal(0);
        if (aObject == null) {
            return dec;
        }
        try {
            if (aObject instanceof BigDecimal) {
                dec = ((BigDecimal)aObject).setScale(scale, BigDecimal.ROUND_HALF_UP);
                return dec;
            } else if (aObject instanceof String) {
                dec = new BigDecimal((String)aObject).setScale(scale, BigDecimal.ROUND_HALF_UP);
                return dec;
            } else if (aObject instanceof Float) {
                // The float is widened to double first, so 0.1f turns into 0.10000000149011612
                // before rounding.
                dec = BigDecimal.valueOf((float) aObject).setScale(scale, BigDecimal.ROUND_HALF_UP);
                return dec;
            } else if (aObject instanceof Double) {
                dec = BigDecimal.valueOf((double) aObject).setScale(scale, BigDecimal.ROUND_HALF_UP);
                return dec;
            } else if (aObject instanceof Number) {
                dec = BigDecimal.valueOf(((Number) aObject).doubleValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
                return dec;
            } else {
                return dec;
            }
        } catch (Exception e) {
            return dec;
        }
    }

    public static int intFromObject(Object aObject) {
        if (aObject == null) {
            return 0;
        }
        try {
            if (aObject instanceof Integer) {
                return (int) aObject;
            } else if (aObject instanceof String) {
                // Strings must be plain integers: "12.7" fails and returns 0, while a Double 12.7
                // goes through the formatter below and gives 12.
                return Integer.parseInt((String) aObject);
            } else {
                NumberFormat nf = NumberFormat.getNumberInstance(NumberUtils.getInvariantLocale());
                // Formatting with en-US, without grouping separators and truncating any decimals.
                nf.setGroupingUsed(false);
                nf.setMaximumFractionDigits(0);
                nf.setRoundingMode(RoundingMode.DOWN);
                // Values outside the int range make Integer.valueOf throw, so they return 0.
                return Integer.valueOf(nf.format(aObject));
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static float floatFromObject(Object aObject) {
        if (aObject == null) {
            return 0f;
        }
        try {
            if (aObject instanceof Float) {
                return (float) aObject;
            } else if (aObject instanceof Integer) {
                // Widening to float loses precision above 16777216; for example, 16777217 becomes
                // 16777216.0.
                return (int) aObject;
            } else if (aObject instanceof String) {
                return Float.parseFloat((String) aObject);
            } else if (aObject instanceof Double) {
                return ((Double) aObject).floatValue();
            } else {
                NumberFormat nf = NumberFormat.getNumberInstance(NumberUtils.getInvariantLocale());
                // Formatting with en-US, without grouping separators.
                nf.setGroupingUsed(false);
                return Float.valueOf(nf.format(aObject));
            }
        } catch (Exception e) {
            return 0f;
        }
    }
}
