/*
 * Gives the same SLE4428 operations as the CardReader-based reader, but on a CardReader2 base. The
 * constructor picks a backend once: a local ICCardReader on slot 0 when SystemUtil reports no
 * service package, or else the "SLE4428Reader2" class loaded from "com.common.service" and called
 * by reflection. Each card method checks icCardReader first and uses it when set; otherwise it
 * looks up a method on clazz and invokes it on owner.
 */
package com.common.apiutil.reader;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.CommonException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

/**
 * <p>SLE4428EK卡通信
 */

public class SLE4428Reader2 extends CardReader2 {

    /**
     * Only one backend is prepared. The direct path returns before clazz or owner is assigned
     * here. On the service path, every caught failure is printed rather than thrown, so the reader
     * exists even when clazz or owner never got set.
     */
    public SLE4428Reader2(Context context) {
        SystemUtil.releaseReflectionLimit();
        if(SystemUtil.isInstallServiceApk() == false) {
            icCardReader = new ICCardReader(context);
            mSlot = 0;
            return;
        }

        try {
            Context serviceContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader classLoader = serviceContext.getClassLoader();
            clazz = classLoader.loadClass("com.telpo.tps550.api.reader.SLE4428Reader2");
            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            Constructor<?> constructor = null;
            // Stops at the first declared constructor taking exactly one parameter, matching the
            // single Context argument given to newInstance. With no declared constructors,
            // constructor stays null and the NullPointerException catch handles it.
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 1)
                    break;
            }
            owner = constructor.newInstance(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    /**
     * @Description：连接IC卡
     */
    @Override
    public synchronized boolean open () {
        if(icCardReader != null) {
            try {
                // Uses the constant 1, as the SLE4428 reader does, while the SLE4442 readers use
                // 2. A CommonException turns into false.
                icCardReader.open(1, mSlot);
            } catch (CommonException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return super.open();
    }

    /**
     * @param startAddress 起始地址
     * @param dataLen      读取数据字节长度
     * @return 读取的数据
     * @Description：读取SLE4428EK卡内容
     */
    public synchronized byte[] readMainMemory(int startAddress, int dataLen) throws InvalidParameterException {
        if(icCardReader != null) {
            // dataLen sizes both arrays, so dataLen 8 yields an 8-byte result, and a negative
            // value throws NegativeArraySizeException before the card is reached. status is filled
            // by nothing read later, and a nonzero call result returns null.
            byte [] readDatas = new byte[dataLen];
            int[] status = new int[dataLen];
            if (icCardReader.readmMinMemory(mSlot, startAddress, dataLen, readDatas, status) != 0)
                return null;
            return readDatas;
        }
        try {
            Method method = clazz.getMethod("readMainMemory", int.class, int.class);
            return (byte[]) method.invoke(owner, startAddress, dataLen);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // Either rethrows a mapped exception or lets control reach the final null return.
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Also catches a null owner, because Method.invoke on an instance method with a null
            // target throws NullPointerException.
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * @param pscCode :PSC密码
     * @return 验证是否成功
     * @Description：SLE4428卡PWD密码比对
     */
    public synchronized boolean pscVerify(byte[] pscCode) throws InvalidParameterException, NullPointerException {
        if(icCardReader != null) {
            // verifyPsc must return zero for a match; every other value gives false.
            return icCardReader.verifyPsc(mSlot, pscCode) == 0;
        }
        try {
            Method method = clazz.getMethod("pscVerify", byte[].class);
            // The cast unboxes the result, so a null return would raise NullPointerException here
            // and end in false via the catch.
            return (boolean) method.invoke(owner, pscCode);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * @param startAddress 起始地址
     * @param content      内容
     * @return 修改是否成功
     * @Description：修改SLE4428EK卡内容
     */
    public synchronized boolean updateMainMemory(int startAddress, byte[] content) throws InvalidParameterException, NullPointerException {
        if(icCardReader != null) {
            // Reading content.length before any try lets a null content throw NullPointerException
            // to the caller. A nonzero write result gives false.
            return icCardReader.writeMainMemory(mSlot, startAddress, content, content.length) == 0;
        }
        try {
            Method method = clazz.getMethod("updateMainMemory", int.class, byte[].class);
            return (boolean) method.invoke(owner, startAddress, content);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * @param newPsc :PSC密码
     * @return 密码修改是否成功
     * @Description：SLE4428卡PWD密码修改
     */
    public synchronized boolean pscModify(byte[] newPsc) throws InvalidParameterException, NullPointerException {
        if(icCardReader != null) {
            return icCardReader.updatePsc(mSlot, newPsc) == 0;
        }
        try {
            Method method = clazz.getMethod("pscModify", byte[].class);
            return (boolean) method.invoke(owner, newPsc);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 获取用户区号
     */
    public synchronized byte[] getUserCode() {
        // getUserCode goes only through reflection. On the constructor's direct path clazz is not
        // assigned, so unless something else sets it, getMethod throws NullPointerException and
        // the method returns null.
        try {
            Method method = clazz.getMethod("getUserCode");
            return (byte[]) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * Classifies the wrapped exception by substring of its toString: "InvalidParameterException"
     * is checked first, then "NullPointerException", and the thrown replacement carries no message
     * or cause. Otherwise it prints a new CommonException and returns, leaving the caller to
     * return its failure value.
     */
    private void throwException(InvocationTargetException e) throws InvalidParameterException, NullPointerException {
        if (e.getTargetException().toString().contains("InvalidParameterException"))
            throw new InvalidParameterException();
        else if (e.getTargetException().toString().contains("NullPointerException"))
            throw new NullPointerException();
        else
            new CommonException().printStackTrace();
    }
}
