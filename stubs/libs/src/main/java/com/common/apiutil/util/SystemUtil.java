/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.util.SystemUtil (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * The two checks every wrapper makes before it loads a device class by reflection.
 */
public final class SystemUtil {
    /** The package whose code the wrappers load with createPackageContext. */
    public static final String SERVICE_PACKAGE = "com.common.service";

    private SystemUtil() {
    }

    /**
     * Lifts the platform's limit on reflective access to hidden APIs (Android 9 and later) for
     * this process, so that the wrappers' later lookups are not refused. Exempts every class
     * through VMRuntime.setHiddenApiExemptions, reached by reflection on reflection. Never throws;
     * returns whether the exemption was set (false below Android 9, where there is no limit, and
     * on a host where the runtime offers no such call).
     */
    public static boolean releaseReflectionLimit() {
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntime, "getRuntime", null);
            Method setExemptions = (Method) getDeclaredMethod.invoke(vmRuntime, "setHiddenApiExemptions",
                    new Class[]{String[].class});
            Object runtime = getRuntime.invoke(null);
            setExemptions.invoke(runtime, new Object[]{new String[]{"L"}});
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Whether the package com.common.service is installed, asked of the package manager of the
     * running application (the wrappers pass no Context, so the process's application is used).
     * False when there is no application yet or the package is unknown.
     */
    public static boolean isInstallServiceApk() {
        Context app = currentApplication();
        if (app == null) {
            return false;
        }
        try {
            app.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The process's Application, from ActivityThread.currentApplication(); null if none. */
    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
