/*
 * Drives an RS485 serial reader through reflection, picking one of two back ends by
 * SystemUtil.isInstallServiceApk(). If that is false, it uses the system service "RS485Reader"
 * with the RS485ServiceManager class. Otherwise it creates an instance of a class loaded from the
 * com.common.service package. The constructor stores clazz and owner once, and each method looks
 * up its target method by name and invokes it on owner. Besides open, send, destroy, listener
 * registration and path lookup, it exposes setMode. Errors are printed and turned into -1 or an
 * empty string instead of being thrown.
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

public class RS485Reader {
    /**
     * Receiver of every reflective call. It is either the system service or the instance created
     * from the service package.
     */
    private Object owner;
    /**
     * Null after a failed constructor, which sends every later call into its NullPointerException
     * catch.
     */
    private Class clazz;
    /**
     * Set only on the service-package path. The listener registration on that path depends on it,
     * so the branch taken at construction must still hold later.
     */
    private Context mContext;

    public RS485Reader(Context context) {
        SystemUtil.releaseReflectionLimit();
        try {
            // Each method re-checks this flag and assumes it gives the same answer as here. Method
            // names such as open and rsOpen exist only on their own back end.
            if (!SystemUtil.isInstallServiceApk()) {
                this.clazz = Class.forName("com.common.sdk.rsreader.RS485ServiceManager");
                this.owner = context.getSystemService("RS485Reader");
            } else {
                // CONTEXT_INCLUDE_CODE makes the other package's classes loadable through this
                // context's class loader.
                this.mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                this.clazz = this.mContext.getClassLoader().loadClass("com.common.service.common.RS485Reader");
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
            // The exception is created only to print a stack trace. The caller is not told, and
            // the fields stay null.
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
    }

    public synchronized void setRSReaderListener(IRSReaderListener listener) {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                Method addListener = clazz.getMethod("addListener", IRSReaderListener.class);
                // The caller's listener is passed as is, because the direct back end shares this
                // app's IRSReaderListener class.
                addListener.invoke(this.owner, listener);
            } else {
                // The interface is loaded through the service package's class loader. It is a
                // different Class from this app's IRSReaderListener, so the caller's object would
                // not match the parameter type.
                Method setRSReaderListener = clazz.getMethod("setRSReaderListener", mContext.getClassLoader().loadClass("com.common.callback.IRSReaderListener"));
                IRSReaderListenerHandler handler = new IRSReaderListenerHandler(listener);
                // A dynamic proxy implements the service-loaded interface and forwards each
                // callback through IRSReaderListenerHandler to the caller's listener.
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
                // The direct back end's open takes only the rate, so type is not used on this
                // path.
                Method open = clazz.getMethod("open", int.class);
                // A null result from the service fails the int unboxing with NullPointerException,
                // caught below, which gives -1.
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
        // -1 is this wrapper's failure value. The service's own return codes pass through
        // unchanged.
        return -1;
    }

    public synchronized int rsDestroy() {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                // The same step is called close on the direct back end and rsDestroy on the
                // service back end.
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
                // The length passed is always sendData.length; for example, 8 bytes go out with
                // length 8. A null array throws NullPointerException here, which is caught and
                // gives -1.
                Method send = clazz.getMethod("write", byte[].class, int.class);
                return (int) send.invoke(owner, sendData, sendData.length);
            } else {
                // The service back end takes the array alone, and null is passed to it unchanged.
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

    /**
     * Both branches look up and call the same setMode(int) on the stored class, so the flag check
     * does not change what runs.
     */
    public synchronized int setMode(int type) {
        try {
            if (!SystemUtil.isInstallServiceApk()) {
                Method setMode = clazz.getMethod("setMode", int.class);
                return (int) setMode.invoke(owner, type);
            } else {
                Method setMode = clazz.getMethod("setMode", int.class);
                return (int) setMode.invoke(owner, type);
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
            // No branch: the same name and signature are looked up on whichever class the
            // constructor stored.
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
        // Empty only when the lookup or the call failed.
        return "";
    }
}
