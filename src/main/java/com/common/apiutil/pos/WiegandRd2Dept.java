/*
 * Forwards Wiegand operations to the system service "wiegand" by reflection on
 * WiegandServiceManager. Nothing is cached: each call resolves the class, fetches the service from
 * the stored context and looks up the method again. Every method is synchronized on the instance,
 * so calls through one object run one at a time. Unlike the serial readers, failures are thrown
 * after the stack trace is printed.
 */
package com.common.apiutil.pos;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.InternalErrorException;
import com.common.apiutil.util.SystemUtil;
import com.common.callback.IInputListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WiegandRd2Dept {
    /**
     * Name passed to getSystemService. If the context knows no such service, the result is null
     * and calls fail.
     */
    private static final String SERVICE_NAME = "wiegand";
    private static final String SERVICE_MANAGER_CLASS = "com.common.sdk.wiegand.WiegandServiceManager";
    /**
     * The only state; it is used on every call to fetch the service.
     */
    private final Context mContext;

    public WiegandRd2Dept(Context context) {
        this.mContext = context;
        // No lookup happens here, so a missing class or service is reported only at the first
        // method call.
        SystemUtil.releaseReflectionLimit();
    }

    /**
     * Reflection and lookup faults, including a missing service (null manager), are thrown as
     * InternalErrorException. Only an exception thrown inside the service method is thrown as
     * CommonException.
     */
    public synchronized byte[] config(int type) throws CommonException {
        try {
            // Resolved on every call rather than kept in a field, so each call pays for the class
            // and method lookup again.
            Class managerClass = Class.forName(SERVICE_MANAGER_CLASS);

            // The result is not checked for null. Invoking on a null manager throws
            // NullPointerException, which is mapped to InternalErrorException below.
            Object manager = mContext.getSystemService(SERVICE_NAME);

            Method config = managerClass.getMethod("config", int.class);
            // Casting to byte[] does not unbox, so a null from the service is returned as null.
            return (byte[]) config.invoke(manager, type);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new CommonException();
        }

    }

    /**
     * Faults map to exceptions as in config. Any value the service returns is dropped.
     */
    public synchronized void write(byte[] textVal, int type) throws CommonException {
        try {
            Class managerClass = Class.forName(SERVICE_MANAGER_CLASS);

            Object manager = mContext.getSystemService(SERVICE_NAME);

            Method write = managerClass.getMethod("write", byte[].class, int.class);
            write.invoke(manager, textVal, type);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new CommonException();
        }
    }

    /**
     * Both ints are forwarded unchanged. The service's bytes come back as is, including null.
     */
    public synchronized byte[] read(int isPrint, int type) throws CommonException {
        try {
            Class managerClass = Class.forName(SERVICE_MANAGER_CLASS);

            Object manager = mContext.getSystemService(SERVICE_NAME);

            Method read = managerClass.getMethod("read", int.class, int.class);
            return (byte[]) read.invoke(manager, isPrint, type);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new CommonException();
        }
    }

    /**
     * A null return from the service fails the int unboxing with NullPointerException, which
     * becomes InternalErrorException.
     */
    public synchronized int wiegandSend(int type1, byte[] dept, int type2) throws CommonException {
        try {
            Class managerClass = Class.forName(SERVICE_MANAGER_CLASS);

            Object manager = mContext.getSystemService(SERVICE_NAME);

            Method wiegandSend = managerClass.getMethod("wiegandSend", int.class, byte[].class, int.class);
            return (int) wiegandSend.invoke(manager, type1, dept, type2);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new CommonException();
        }
    }

    public synchronized int addInputListener(IInputListener listener) throws CommonException {
        try {
            Class managerClass = Class.forName(SERVICE_MANAGER_CLASS);

            Object manager = mContext.getSystemService(SERVICE_NAME);

            // The caller's listener is passed as is, so the service must accept this app's
            // IInputListener class. The returned int comes from the service.
            Method addListener = managerClass.getMethod("addListener", IInputListener.class);
            return (int) addListener.invoke(manager, listener);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new CommonException();
        }
    }

    public synchronized int removeInputListener(IInputListener listener) throws CommonException {
        try {
            Class managerClass = Class.forName(SERVICE_MANAGER_CLASS);

            Object manager = mContext.getSystemService(SERVICE_NAME);

            // The service method looked up is removeListener, not the wrapper's own name.
            Method removeInputListener = managerClass.getMethod("removeListener", IInputListener.class);
            return (int) removeInputListener.invoke(manager, listener);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new CommonException();
        }
    }
}
