/*
 * Drives a cash drawer through reflection, picking one of two backends by whether SystemUtil
 * reports an installed service APK. init must run first: it stores a Class and a target object in
 * static fields, and open and close then invoke methods on them by name. Without the service APK,
 * both calls go to moneyBoxPower on the "PowerControl" system service. With it, they call open or
 * close on an instance loaded from the com.common.service package's code.
 */
package com.common.apiutil.moneybox;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * 钱箱操作模块
 */
public class MoneyBox {
    /**
     * Set only by init, so it is null until then; open or close before init fall into the
     * NullPointerException branch and return -1.
     */
    private static Class clazz;
    private static Object owner;

    /**
     * 钱箱模块初始化
     * @param context 上下文
     */
    public static void init(Context context) {
        //释放反射限制
        SystemUtil.releaseReflectionLimit();
        //判断安装的是否是have ability service apk
        if (!SystemUtil.isInstallServiceApk()) {
            try {
                clazz = Class.forName("com.common.sdk.power.PowerControlServiceManager");
                owner = context.getSystemService("PowerControl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Context mContext = null;
            try {
                // CONTEXT_INCLUDE_CODE is needed so this context's class loader can load the other
                // package's classes.
                mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                ClassLoader classLoader = mContext.getClassLoader();
                clazz = classLoader.loadClass("com.telpo.tps550.api.moneybox.MoneyBox");
                // newInstance needs an accessible no-arg constructor; if it throws, owner keeps
                // its earlier value.
                owner = clazz.newInstance();
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                new NoClassObjectsException().printStackTrace();
            }
        }
    }

    /**
     * 开启钱箱
     * @return 调用结果，出错时返回-1
     */
    public synchronized static int open() {
        try {
            // The check runs on every call, so it must give the same answer as in init, or the
            // method looked up will not exist on clazz.
            if (!SystemUtil.isInstallServiceApk()) {
                // Argument 1 switches power on; the returned Object is unboxed to int.
                return (int) clazz.getMethod("moneyBoxPower", int.class).invoke(owner, 1);
            } else {
                return (int) clazz.getMethod("open").invoke(owner);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        // Reached only after a caught exception; others, such as a ClassCastException from the
        // cast, propagate.
        return -1;
    }

    /**
     * 关闭钱箱
     * @return 调用结果，出错时返回-1
     */
    public synchronized static int close() {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                // Same path as open, with argument 0.
                return (int) clazz.getMethod("moneyBoxPower", int.class).invoke(owner, 0);
            } else {
                return (int) clazz.getMethod("close").invoke(owner);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return -1;
    }
}
