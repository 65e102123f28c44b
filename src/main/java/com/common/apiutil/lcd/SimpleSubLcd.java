package com.common.apiutil.lcd;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sub LCD device interface. Calls are forwarded by reflection either to the
 * sub screen system service or to the implementation in "com.common.service".
 */
public class SimpleSubLcd {
    /** Android Application Context. */
    private Context mContext;
    /** The target class. */
    private static Class clazz;
    /** Target for method call. */
    private static Object owner;

    /**
     * Instantiates a new Simple sub lcd.
     *
     * @param context the context
     */
    public SimpleSubLcd(Context context) {
        // Clears the platform's hidden-API reflection limit before any lookups below; without it
        // the reflective calls on system-side classes may fail.
        super();
        SystemUtil.releaseReflectionLimit();
        mContext = context;
        // When the service package is absent, the sub screen system service is used directly and
        // the "com.common.service" path below is skipped.
        if (!SystemUtil.isInstallServiceApk()) {
            try {
                clazz = Class.forName("com.common.sdk.subscreen.SubScreenServiceManager");
                // If the service is not available, owner may be null and every later call then
                // ends in the NullPointerException branch and returns 61447.
                owner = mContext.getSystemService("SubScreen");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            /* Get the Context of Target Application "com.common.service". */
            mContext = context.createPackageContext("com.common.service",
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
            /* Target Class with ClassLoader. */
            clazz = mContext.getClassLoader().loadClass("com.common.sdk.lcd.SimpleSubLcd");
            // The loop picks the first declared constructor with exactly one parameter; if none
            // has one, con ends as the last constructor tried, and an empty array leaves con null,
            // which lands in the NullPointerException branch.
            Constructor cons[] = clazz.getDeclaredConstructors();
            Constructor con = null;
            for (int i = 0; i < cons.length; i++) {
                con = cons[i];
                if (con.getGenericParameterTypes().length == 1) {
                    break;
                }
            }
            // The caller's context is passed, not the package context, so the remote instance runs
            // against the calling application.
            owner = con.newInstance(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // A null context or a missing class object surfaces here; clazz and owner then keep
            // whatever an earlier instance stored, since both are static.
            new NoClassObjectsException().printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the sub LCD.
     *
     * @return the result of the target call, 61448 if the call threw,
     * otherwise 61447 on error
     */
    public synchronized int init() {
        // clazz and owner are static and shared by all instances, so the last constructed instance
        // decides which target every instance calls.
        try {
            Method init = clazz.getMethod("init");
            // Unboxing assumes the target returns an Integer; a null result would throw a
            // NullPointerException that is caught below and yields 61447.
            return (Integer) init.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // 61448 marks an exception thrown inside the target; lookup, access and null failures
            // fall through to 61447.
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 61447;
    }


    /**
     * Releases the sub LCD.
     */
    public synchronized void release() {
        // Failures are only printed; the caller gets no signal that release did not reach the
        // target.
        try {
            Method release = clazz.getMethod("release");
            release.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Show text on the LCD.
     *
     * @param text The text to be displayed
     * @return the result of the target call, 61448 if the call threw,
     * otherwise 61447 on error
     */
    public synchronized int show(String text) {
        try {
            // The String and Bitmap overloads are found by exact parameter type, so the target
            // must declare these signatures.
            Method show = clazz.getMethod("show", String.class);
            return (Integer) show.invoke(owner, text);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 61447;
    }


    /**
     * Show bitmap on the LCD.
     *
     * @param bitmap The bitmap to be displayed
     * @return the result of the target call, 61448 if the call threw,
     * otherwise 61447 on error
     */
    public synchronized int show(Bitmap bitmap) {
        try {
            Method show = clazz.getMethod("show", Bitmap.class);
            return (Integer) show.invoke(owner, bitmap);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 61447;
    }

    /**
     * Show bitmap on the LCD.
     *
     * @param bitmap The bitmap to be displayed
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the result of the target call, 61448 if the call threw,
     * otherwise 61447 on error
     */
    public synchronized int show(Bitmap bitmap, int x, int y) {
        try {
            // The primitive int.class is required here; looking up Integer.class would not match a
            // method taking int.
            Method show = clazz.getMethod("show", Bitmap.class, int.class, int.class);
            return (Integer) show.invoke(owner, bitmap, x, y);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 61447;
    }

    /**
     * Get the height of the LCD.
     *
     * @return int the height of the LCD, 61448 if the call threw,
     * otherwise 61447 on error
     */
    public synchronized int getScreenHeight() {
        try {
            // A real height is indistinguishable from the 61447 or 61448 codes only if the screen
            // is that large, so callers compare against those codes.
            Method getScreenHeight = clazz.getMethod("getScreenHeight");
            return (Integer) getScreenHeight.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 61447;
    }

    /**
     * Get the width of the LCD.
     *
     * @return int the width of the LCD, 61448 if the call threw,
     * otherwise 61447 on error
     */
    public synchronized int getScreenWidth() {
        try {
            Method getScreenWidth = clazz.getMethod("getScreenWidth");
            return (Integer) getScreenWidth.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 61447;
    }

    /**
     * Get Sublcd's version information
     *
     * @return String Version information, or an empty string on error
     */
    public synchronized String getVersion() {
        try {
            // A null return from the target is passed through as null, while any failure gives an
            // empty string.
            Method getVersion = clazz.getMethod("getVersion");
            return (String) getVersion.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Sublcd firmware upgrade.
     *
     * @param filePath The path file to upgrade
     * @return the result of the target call, 61448 if the call threw,
     * otherwise 61447 on error
     */
    public synchronized int update(String filePath) {
        try {
            Method update = clazz.getMethod("update", String.class);
            // The path is forwarded unchecked; a null path is passed to the target as is.
            return (Integer) update.invoke(owner, filePath);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 61447;
    }
}
