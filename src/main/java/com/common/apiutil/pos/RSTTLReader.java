/*
 * Drives a TTL-level serial reader through reflection, using one of two back ends chosen by
 * SystemUtil.isInstallServiceApk(). If that is false, it uses the system service "RSTTLReader"
 * through RSTTLServiceManager. Otherwise it loads a class from the com.common.service package and
 * creates an instance of it. The constructor resolves clazz and owner once, and later calls look
 * up methods by name on clazz and invoke them on owner. Failures are printed, and the methods
 * return -1 or an empty string.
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

public class RSTTLReader {
    /**
     * Receiver of every reflective call. It is either the system service or the service-package
     * instance.
     */
    private Object owner;
    /**
     * Null if construction failed; every method then fails on clazz.getMethod and ends in its
     * NullPointerException catch.
     */
    private Class clazz;
    /**
     * Present only on the service-package path, where its class loader is needed to load the
     * listener interface.
     */
    private Context mContext;

    public RSTTLReader(Context context) {
        SystemUtil.releaseReflectionLimit();
        try {
            // Each method repeats this check and relies on it matching the constructor's result,
            // since the two back ends name their methods differently.
            if (!SystemUtil.isInstallServiceApk()) {
                this.clazz = Class.forName("com.common.sdk.rsreader.RSTTLServiceManager");
                this.owner = context.getSystemService("RSTTLReader");
            } else {
                // CONTEXT_INCLUDE_CODE gives a class loader able to load the other package's
                // classes into this process.
                this.mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                this.clazz = this.mContext.getClassLoader().loadClass("com.common.service.common.RSTTLReader");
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
            // Built only to print a stack trace. The constructor never throws, so a failed setup
            // shows up only as null fields.
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
    }

    public synchronized void setRSReaderListener(IRSReaderListener listener) {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                Method addListener = clazz.getMethod("addListener", IRSReaderListener.class);
                // The direct back end shares this app's IRSReaderListener class, so the listener
                // goes in unchanged.
                addListener.invoke(this.owner, listener);
            } else {
                // The parameter type must be the interface as loaded by the service package's
                // class loader, which differs from this app's copy.
                Method setRSReaderListener = clazz.getMethod("setRSReaderListener", mContext.getClassLoader().loadClass("com.common.callback.IRSReaderListener"));
                IRSReaderListenerHandler handler = new IRSReaderListenerHandler(listener);
                // A dynamic proxy implements that interface, and IRSReaderListenerHandler relays
                // each callback to the caller's listener.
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
                // The direct back end's open takes only the rate; type is ignored here.
                Method open = clazz.getMethod("open", int.class);

                // A null return fails unboxing with NullPointerException, which is caught and
                // gives -1.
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
        // -1 comes only from a caught failure here. Values from the service are returned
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
                // The length is always the whole array; for example, 3 bytes are sent with length
                // 3. A null array throws NullPointerException, which is caught and gives -1.
                Method send = clazz.getMethod("write", byte[].class, int.class);
                return (int) send.invoke(owner, sendData, sendData.length);
            } else {
                // The service back end takes the array alone, and null reaches it unchanged.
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
            // Looked up the same way on either back end, with no branch.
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
        // Returned only when the lookup or the call failed.
        return "";
    }
}
