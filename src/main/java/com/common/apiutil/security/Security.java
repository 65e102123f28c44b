/*
 * Exposes four calls of the "security" system service, each made by reflection on
 * com.common.sdk.security.SecurityServiceManager through the Context given to the constructor.
 * Every method repeats the same steps: load the class, fetch the service object, look up the
 * method by name and parameter types, invoke it and cast the result. A missing class or method, or
 * a failed invocation, becomes InternalErrorException. Any exception thrown by the service itself
 * becomes a plain CommonException with no further classification. The methods are synchronized on
 * the instance, so calls through one Security object run one at a time.
 */
package com.common.apiutil.security;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.InternalErrorException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Security {
    /**
     * Only stores the context; no service lookup happens until a method is called.
     */
    public Security(Context context)
    {
        mContext = context;
    }

    /**
     * Returns the service's byte array unchanged; its contents are defined by the service.
     */
    public synchronized byte[] getAttackRTCTime() throws CommonException {
        // 反射步骤 1
        Class managerClass = null;
        try {
            managerClass = Class.forName("com.common.sdk.security.SecurityServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }

        // 反射步骤 2
        Object objInstance = mContext.getSystemService("security");

        // 反射步骤 3
        Method method = null;
        try {
            method = managerClass.getMethod("getAttackRTCTime", new Class[] {});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }

        // 反射步骤 4
        try {
            // The empty argument array matches the no-parameter lookup, and the result is cast
            // straight to byte[].
            return (byte[]) method.invoke(objInstance, new Object[] { });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {

            // Unlike the lookup failures, a service-side exception is not printed, and the thrown
            // CommonException carries no cause.
            throw new CommonException();
        }
    }

    /**
     * Same steps as getAttackRTCTime, calling the service's getAttackStatus instead.
     */
    public synchronized byte[] getAttackStatus() throws CommonException {
        // 反射步骤 1
        Class managerClass = null;
        try {
            managerClass = Class.forName("com.common.sdk.security.SecurityServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }

        // 反射步骤 2
        Object objInstance = mContext.getSystemService("security");

        // 反射步骤 3
        Method method = null;
        try {
            method = managerClass.getMethod("getAttackStatus", new Class[] {});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }

        // 反射步骤 4
        try {
            return (byte[]) method.invoke(objInstance, new Object[] { });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {

            throw new CommonException();
        }
    }

    /**
     * Forwards enable unchanged and returns the service's int result.
     */
    public synchronized int setBpkBeepEnable(int  enable) throws CommonException {
        // 反射步骤 1
        Class managerClass = null;
        try {
            managerClass = Class.forName("com.common.sdk.security.SecurityServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }

        // 反射步骤 2
        Object objInstance = mContext.getSystemService("security");

        // 反射步骤 3
        Method method = null;
        try {
            method = managerClass.getMethod("setBpkBeepEnable", new Class[] {int.class});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }

        // 反射步骤 4
        try {
            // enable is boxed into the argument array, and the returned object is unboxed as an
            // Integer.
            return (int) method.invoke(objInstance, new Object[] {enable});
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {

            throw new CommonException();
        }
    }



    /**
     * Same flow as setBpkBeepEnable, but calls the service's setBeepEnable with on_off.
     */
    public synchronized int setBeepEnable(int on_off) throws CommonException {
        // 反射步骤 1
        Class managerClass = null;
        try {
            managerClass = Class.forName("com.common.sdk.security.SecurityServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }

        // 反射步骤 2
        Object objInstance = mContext.getSystemService("security");

        // 反射步骤 3
        Method method = null;
        try {
            method = managerClass.getMethod("setBeepEnable", new Class[]{int.class});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }
        // 反射步骤 4
        try {
            return (int) method.invoke(objInstance, new Object[] {on_off});
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            throw new CommonException();
        }
    }

    /**
     * Set once by the constructor; each method calls getSystemService on it again, so no service
     * object is kept between calls.
     */
    private Context mContext=null;
}
