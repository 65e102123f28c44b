/*
 * Drives a serial-port reader reached only through reflection, using one of two back ends. When
 * SystemUtil.isInstallServiceApk() is false, it uses the system service "RS232Reader" through the
 * RS232ServiceManager class. Otherwise it loads a class from the com.common.service package and
 * creates an instance of it. The constructor fills clazz and owner once, and every later method
 * looks up a method on clazz by name and invokes it on owner. Failures are printed, not thrown:
 * the int methods return -1 and getSerialPath returns an empty string.
 */
package com.common.apiutil.pos;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;
import com.common.callback.IRSReaderListener;
import com.common.callback.IRSReaderListenerHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RS232Reader {
    /**
     * Receiver of every reflective call. It is either the system service object or the instance
     * created from the service package.
     */
    private Object owner;
    /**
     * Stays null if the constructor's lookup failed; every later call then fails on
     * clazz.getMethod and lands in its NullPointerException catch.
     */
    private Class clazz;
    /**
     * Set only on the service-package path. setRSReaderListener uses its class loader, so that
     * branch needs the constructor to have taken the same path.
     */
    private Context mContext;

    public RS232Reader(Context context) {
        SystemUtil.releaseReflectionLimit();
        try {
            // The same flag is re-checked in each method. Clazz and owner are valid only for the
            // branch taken here, because the method names and signatures differ between the two
            // back ends.
            if (!SystemUtil.isInstallServiceApk()) {
                this.clazz = Class.forName("com.common.sdk.rsreader.RS232ServiceManager");
                this.owner = context.getSystemService("RS232Reader");
            } else {
                // CONTEXT_INCLUDE_CODE gives this context a class loader that can load the other
                // package's classes into this process. That loader is reused later for the
                // listener proxy.
                this.mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                this.clazz = this.mContext.getClassLoader().loadClass("com.common.service.common.RS232Reader");
                // Needs an accessible no-argument constructor; otherwise the error is printed and
                // owner stays null.
                this.owner = clazz.newInstance();
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException exception) {
            exception.printStackTrace();
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        } catch (InstantiationException exception) {
            exception.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
    }

    public synchronized void setRSReaderListener(IRSReaderListener listener) {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                // The direct back end registers the caller's listener as is, since both sides
                // share this app's IRSReaderListener class.
                Method addListener = clazz.getMethod("addListener", IRSReaderListener.class);
                addListener.invoke(this.owner, listener);
            } else {
                // The parameter type is the IRSReaderListener loaded by the service package's
                // class loader. That is a different Class from the one this code uses, so the
                // caller's listener cannot be passed directly.
                Method setRSReaderListener = clazz.getMethod("setRSReaderListener", mContext.getClassLoader().loadClass("com.common.callback.IRSReaderListener"));
                IRSReaderListenerHandler handler = new IRSReaderListenerHandler(listener);
                // A dynamic proxy implements that service-loaded interface and routes each
                // callback to IRSReaderListenerHandler, which wraps the caller's listener.
                Object listenerProxy = Proxy.newProxyInstance(mContext.getClassLoader(), new Class[]{mContext.getClassLoader().loadClass("com.common.callback.IRSReaderListener")}, handler);
                setRSReaderListener.invoke(this.owner, listenerProxy);
            }
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        } catch (InvocationTargetException exception) {
            exception.printStackTrace();
        } catch (NoSuchMethodException exception) {
            exception.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public synchronized int rsOpen(int type, int rate) {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                // The direct back end's open takes only the rate, so type is not passed on this
                // path.
                Method open = clazz.getMethod("open", int.class);
                // If the service returns null, the int unboxing throws NullPointerException, which
                // is caught below and gives -1.
                return (int) open.invoke(owner, rate);
            } else {
                Method rsOpen = clazz.getMethod("rsOpen", int.class, int.class);
                return (int) rsOpen.invoke(owner, type, rate);
            }
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        } catch (InvocationTargetException exception) {
            exception.printStackTrace();
        } catch (NoSuchMethodException exception) {
            exception.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
        // -1 here marks a failure inside this wrapper. Codes returned by the service pass through
        // unchanged.
        return -1;
    }

    public synchronized int rsDestroy() {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                // The direct back end calls this close; the service back end calls it rsDestroy.
                Method close = clazz.getMethod("close");
                return (int) close.invoke(owner);
            } else {
                Method rsDestroy = clazz.getMethod("rsDestroy");
                return (int) rsDestroy.invoke(owner);
            }
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        } catch (InvocationTargetException exception) {
            exception.printStackTrace();
        } catch (NoSuchMethodException exception) {
            exception.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
        return -1;
    }

    public synchronized int rsSend(byte[] sendData) {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                // The length is always the full array, so a 5-byte array is sent with length 5. A
                // null sendData throws NullPointerException here, which is caught and gives -1.
                Method send = clazz.getMethod("write", byte[].class, int.class);
                return (int) send.invoke(owner, sendData, sendData.length);
            } else {
                // The service back end takes only the array, and a null array is handed to it
                // unchanged.
                Method rsSend = clazz.getMethod("rsSend", byte[].class);
                return (int) rsSend.invoke(owner, sendData);
            }
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        } catch (InvocationTargetException exception) {
            exception.printStackTrace();
        } catch (NoSuchMethodException exception) {
            exception.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
        return -1;
    }

    public synchronized String getSerialPath(int type) {
        try {
            // There is no branch here: the same name and signature are looked up on whichever
            // class the constructor stored.
            Method getSerialPath = clazz.getMethod("getSerialPath", int.class);
            return (String) getSerialPath.invoke(owner, type);
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        } catch (InvocationTargetException exception) {
            exception.printStackTrace();
        } catch (NoSuchMethodException exception) {
            exception.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
        // An empty string means the lookup or the call failed, not that the port has an empty
        // path.
        return "";
    }
}
