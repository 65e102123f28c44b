package com.common.apiutil.pos;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.InternalErrorException;
import com.common.apiutil.util.SystemUtil;
import com.common.callback.IInputListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wiegand access through the "wiegand" system service, resolved by reflection on every call.
 * Unlike the RS readers, failures are thrown rather than returned as codes.
 */
public class WiegandRd2Dept {
    /**
     * PACKAGE_NAME holds a class name, not a package; it is passed to Class.forName.
     */
    private static final String SERVICE_NAME = "wiegand";
    private static final String PACKAGE_NAME = "com.common.sdk.wiegand.WiegandServiceManager";
    private final Context mContext;

    /**
     * Only stores the context; the service and class are looked up again on each call, so nothing
     * is cached.
     */
    public WiegandRd2Dept(Context mContext) {
        this.mContext = mContext;
        SystemUtil.releaseReflectionLimit();
    }

    /**
     * Reflection and lookup faults, including a missing service (null o), are thrown as
     * InternalErrorException. Only an exception thrown inside the service method is thrown as
     * CommonException.
     */
    public synchronized byte[] config(int type) throws CommonException {
        try {
            Class c = Class.forName(PACKAGE_NAME);

            Object o = mContext.getSystemService(SERVICE_NAME);

            Method config = c.getMethod("config", int.class);
            byte[] result = (byte[]) config.invoke(o, type);
            return result;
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
     * Same error mapping as config. Any result from the service method is discarded.
     */
    public synchronized void write(byte[] textVal, int type) throws CommonException {
        try {
            Class c = Class.forName(PACKAGE_NAME);

            Object o = mContext.getSystemService(SERVICE_NAME);

            Method write = c.getMethod("write", byte[].class, int.class);
            write.invoke(o, textVal, type);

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
     * Returns the service's byte array as is; it may be null.
     */
    public synchronized byte[] read(int isPrint, int type) throws CommonException {
        try {
            Class c = Class.forName(PACKAGE_NAME);

            Object o = mContext.getSystemService(SERVICE_NAME);

            Method read = c.getMethod("read", int.class, int.class);
            byte[] result = (byte[]) read.invoke(o, isPrint, type);
            return result;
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
     * Returns the service's int result. Errors are mapped as in config.
     */
    public synchronized int wiegandSend(int type1, byte[] dept, int type2) throws CommonException {
        try {
            Class c = Class.forName(PACKAGE_NAME);

            Object o = mContext.getSystemService(SERVICE_NAME);

            Method wiegandSend = c.getMethod("wiegandSend", int.class, byte[].class, int.class);
            int result = (int) wiegandSend.invoke(o, type1, dept, type2);
            return result;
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
     * The listener is passed to the service directly, without a proxy. Returns the service's
     * result code.
     */
    public synchronized int addInputListener(IInputListener listener) throws CommonException {
        try {
            Class c = Class.forName(PACKAGE_NAME);

            Object o = mContext.getSystemService(SERVICE_NAME);

            Method addListener = c.getMethod("addListener", IInputListener.class);
            int result = (int) addListener.invoke(o, listener);
            return result;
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
     * The service-side method is named removeListener.
     */
    public synchronized int removeInputListener(IInputListener listener) throws CommonException {
        try {
            Class c = Class.forName(PACKAGE_NAME);

            Object o = mContext.getSystemService(SERVICE_NAME);

            Method removeInputListener = c.getMethod("removeListener", IInputListener.class);
            int result = (int) removeInputListener.invoke(o, listener);
            return result;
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
