/*
 * Converts arbitrary objects to double, int or float without throwing. Null, and any value whose
 * conversion fails, yields 0. Strings are parsed directly and Number instances use their own
 * conversion methods. Other objects are formatted with the shared en-US number format and the text
 * is parsed back.
 */
package gr.dorbeno.sfa.db.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberUtils
{

    private static Locale invariantLocale;

    public static Locale getInvariantLocale()
    {
        // Created on the first call and reused by every later call and by all three converters.
        if (invariantLocale == null)
        {
            invariantLocale = new Locale("en", "US");
        }
        return invariantLocale;
    }

    public static double doubleFromObject(Object value)
    {
        double val = 0;
        if (value == null)
        {
            return val;
        }
        try
        {
            if (value instanceof Double)
            {
                val = (Double) value;
            }
            else if (value instanceof String)
            {
                // Parsing is not locale-aware, so "1.5" gives 1.5, while "1,5" throws and the
                // method returns 0.
                val = Double.parseDouble((String) value);
            }
            else
            {
                // Any exception from the formatting or parsing route is swallowed, leaving val at
                // 0.
                val = value instanceof Number ? ((Number) value).doubleValue()
                        : Double.parseDouble(NumberFormat.getNumberInstance(getInvariantLocale()).format(value));
            }
        }
        catch (Exception e)
        {
        }
        return val;
    }

    public static int intFromObject(Object value)
    {
        int val = 0;
        if (value == null)
        {
            return val;
        }
        try
        {
            if (value instanceof Integer)
            {
                val = (Integer) value;
            }
            else if (value instanceof String)
            {
                // parseInt rejects decimal text, so "2.5" returns 0 rather than 2.
                val = Integer.parseInt((String) value);
            }
            else
            {
                // intValue truncates toward zero, for example 2.9 becomes 2 and -2.9 becomes -2.
                val = value instanceof Number ? ((Number) value).intValue()
                        : Integer.parseInt(NumberFormat.getNumberInstance(getInvariantLocale()).format(value));
            }
        }
        catch (Exception e)
        {
        }
        return val;
    }

    public static float floatFromObject(Object value)
    {
        float val = 0;
        if (value == null)
        {
            return val;
        }
        try
        {
            if (value instanceof Float)
            {
                val = (Float) value;
            }
            else if (value instanceof Integer)
            {
                val = (Integer) value;
            }
            else if (value instanceof BigDecimal)
            {
                val = ((BigDecimal) value).floatValue();
            }
            else if (value instanceof String)
            {
                val = Float.parseFloat((String) value);
            }
            else
            {
                val = value instanceof Number ? ((Number) value).floatValue()
                        : Float.parseFloat(NumberFormat.getNumberInstance(getInvariantLocale()).format(value));
            }
        }
        catch (Exception e)
        {
            // The float converter alone prints the stack trace, but it still returns 0 on failure.
            e.printStackTrace();
        }
        return val;
    }

}
