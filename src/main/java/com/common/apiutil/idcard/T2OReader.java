/*
 * Exposes one API for an identity-card and contactless-card reader, choosing between two backends
 * once, in the constructor. When the service package is installed, the constructor loads a reader
 * class from that package's code. Each call then looks up the method of the same name by
 * reflection and invokes it on one shared instance. Otherwise a local T2OUSBReader is created, and
 * most methods hand the call straight to it. The reflected class and instance sit in static fields
 * shared by all instances, while the USB reader belongs to each instance. IdentityMsg values cross
 * between the two sides by copying their seventeen fields through getters and setters, and caught
 * reflection and null-pointer failures become false, null or a silent return.
 */
package com.common.apiutil.idcard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;
import com.common.entity.IdentityMsg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Nearly every public method is synchronized on the instance, so calls through one instance are
 * serialized. The static reflected reader is shared, though, and instances lock only themselves,
 * so two instances can reach it at the same time.
 */
public class T2OReader {
    /**
     * ADD and SUB are forwarded unchanged as addSubCommand's addOrSub argument. The groups overlap
     * in value: ADD equals KEYB at 1 and SUB equals CPU at 2, so an int alone does not say which
     * group it came from.
     */
    public final static int ADD = 1;
    public final static int CPU = 2;
    public final static int KEYA = 0;
    public final static int KEYB = 1;
    public final static int SUB = 2;
    /**
     * Stays null until some constructor loads it. Because it is static, each successful load
     * replaces it for every instance. This also means an instance in USB mode can still reach a
     * service reader loaded by another instance, through the methods that skip the local-reader
     * check.
     */
    private static Class clazz;
    /**
     * Made with the no-argument constructor of clazz and used as the target of every reflective
     * invoke. It may stay null if loading the class worked but creating the instance failed.
     */
    private static Object owner;
    /**
     * Starts as the caller's context and is replaced by the service package context only when
     * createPackageContext succeeds. Its class loader is later used to find the service-side
     * IdentityMsg class.
     */
    private Context mContext;
    /**
     * Type codes read by openReader(Context, int): 0 opens the USB reader, 1 the serial one, and
     * any other value makes that method return false.
     */
    public final static int T2OREADER_SERIAL = 1;
    public final static int T2OREADER_USB = 0;

    /**
     * Non-null only when the service package is absent. Methods that test it first skip reflection
     * entirely when it is set.
     */
    private T2OUSBReader t2OUSBReader;

    /**
     * The backend is chosen here once; no later call switches between the local reader and the
     * reflected one.
     */
    public T2OReader(Context context) {
        //解除反射调用限制
        SystemUtil.releaseReflectionLimit();
        // Assigned before the try so that a failed package lookup leaves the caller's context in
        // place rather than null.
        mContext = context;
        // With the service installed, t2OUSBReader stays null, so every method, including those
        // with a local branch, goes through clazz and owner.
        if (SystemUtil.isInstallServiceApk()) {
            try {
                // CONTEXT_INCLUDE_CODE makes the returned context's class loader able to load
                // classes from the service package's code. The loadClass call below and the later
                // IdentityMsg lookups depend on that. CONTEXT_IGNORE_SECURITY asks the platform to
                // skip its usual security checks when loading that code.
                mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                //获取Class
                clazz = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.T2OReader");
                //实例化类
                owner = clazz.newInstance();
            } catch (PackageManager.NameNotFoundException e) {
                // None of these failures falls back to T2OUSBReader. The local reader stays null,
                // clazz or owner may stay unset, and later calls end in their NullPointerException
                // branch, returning false or null.
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException is logged as the stack trace of a freshly made
                // NoClassObjectsException. The printed trace therefore points at this catch block,
                // not at where the null was met; every method below does the same.
                new NoClassObjectsException().printStackTrace();
            }
        } else {
            // Without the service package, this local reader serves each method that checks
            // t2OUSBReader. The methods that do not check it still try reflection.
            t2OUSBReader = new T2OUSBReader();
        }
    }

    /**
     * 功能描述：是否是串口读卡器
     *
     * @return true/false
     */
    public synchronized boolean isSerialIDReader() {
        // There is no local-reader branch here. In USB mode this reaches clazz, and when no
        // instance has loaded it, getMethod throws a NullPointerException, which becomes false
        // below.
        Method method = null;
        try {
            // getMethod finds only public methods, inherited ones included, whose name and exact
            // parameter types match. A missing or renamed method on the service side surfaces as
            // NoSuchMethodException.
            method = clazz.getMethod("isSerialReader");
            // The cast unboxes the returned Boolean. A null return throws NullPointerException,
            // which is caught below, so this method yields false.
            return (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the service method itself threw. Here it is
            // only printed, and the method falls through to false.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        // Reached after any caught failure, so false means either a real negative answer or a
        // failed call, and the caller cannot tell which.
        return false;
    }

    /**
     * 功能描述：是否是串口NFC读卡器
     *
     * @return true/false
     */
    public synchronized boolean isSerialNFCReader() {
        // Same reflective pattern as isSerialIDReader, with no local-reader branch. It gives false
        // whenever the reflected reader is missing or its answer is null.
        Method method = null;
        try {
            method = clazz.getMethod("isSerialNFCReader");
            return (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：是否是USB读卡器
     *
     * @param context 上下文
     * @return true/false
     */
    public synchronized boolean isUSBReader(Context context) {
        // A present local reader counts as USB without any device query, so this returns true even
        // before openReader has been called.
        if (t2OUSBReader != null) {
            return true;
        }
        Method method = null;
        try {
            //获取Method（反射）
            method = clazz.getMethod("isUSBReader", new Class<?>[]{Context.class});
            //实例化对象反射方法
            return (boolean) method.invoke(owner, new Object[]{context});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：打开串口读卡器
     *
     * @return 返回值true 成功/false打开失败
     */
    public synchronized boolean openReader() {
        // There is no local-reader check. In USB mode this opens nothing and, with no loaded
        // clazz, returns false; openReader(Context, int) with T2OREADER_SERIAL arrives here.
        try {
            var method = clazz.getMethod("openReader");
            return (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：打开串口读卡器
     *
     * @param port 串口号
     * @return 返回值true 成功/false打开失败
     */
    public synchronized boolean openReader(String port) {
        try {
            // String.class selects the one-string overload. A null port is still wrapped by the
            // compiler as a single null argument and reaches the service method.
            var method = clazz.getMethod("openReader", String.class);
            return (boolean) method.invoke(owner, port);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：打开USB读卡器
     *
     * @param context 上下文
     * @return 返回值true 成功/false打开失败
     */
    public synchronized boolean openReader(Context context) {
        // The local reader opens with the given context, and its result is returned unchanged.
        if (t2OUSBReader != null) {
            return t2OUSBReader.openReader(context);
        }
        try {
            // On the service path, the context is forwarded as the one argument of the service's
            // openReader(Context).
            var method = clazz.getMethod("openReader", Context.class);
            return (boolean) method.invoke(owner, context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：打开串口或者USB读卡器
     *
     * @param context 上下文
     * @param type    读卡器类型，为T2OREADER_USB时打开USB读卡器
     * @return 返回值true 成功/false打开失败
     */
    public boolean openReader(Context context, int type) {
        // Worked cases: type 0 with a local reader calls t2OUSBReader.openReader directly. Type 0
        // without one goes through openReader(Context) and reflection. Type 1 calls openReader()
        // with no port, and type 2 falls through to false.
        if (type == T2OREADER_USB) {
            if (t2OUSBReader != null) {
                // This method is not synchronized. This direct local call runs without the
                // instance lock, while the other branches take it inside the synchronized
                // overloads they call.
                return t2OUSBReader.openReader(context);
            } else {
                // The overload re-checks t2OUSBReader, which is null on this branch, so it goes
                // straight to reflection.
                return openReader(context);
            }
        } else if (type == T2OREADER_SERIAL) {
            // The serial branch ignores context and uses the service's no-argument openReader.
            return openReader();
        }
        // Any type other than 0 or 1 opens nothing.
        return false;
    }

    /**
     * 功能描述：读卡模块初始化、重置
     *
     * @return true/false
     */
    public synchronized boolean resetModule() {
        // Reflective only, with no local counterpart. In USB mode it returns false unless another
        // instance has loaded the static clazz and owner.
        Method method = null;
        try {
            method = clazz.getMethod("resetModule");
            return (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：关闭读卡器
     */
    public synchronized void closeReader() {
        // Returns right after the local close, so in USB mode the reflected reader is never
        // touched.
        if (t2OUSBReader != null) {
            t2OUSBReader.closeReader();
            return;
        }
        Method method = null;
        try {
            method = clazz.getMethod("closeReader");
            // Whatever the service method returns is discarded. Failures are only printed, so the
            // caller gets no signal that closing failed.
            method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    /**
     * 功能描述：寻身份证
     *
     * @return true/false
     */
    public synchronized boolean findIDCard() {
        // The local reader answers directly. Otherwise the service result is unboxed, and any
        // caught failure gives false.
        if (t2OUSBReader != null) {
            return t2OUSBReader.findIDCard();
        }
        Method method = null;
        try {
            method = clazz.getMethod("findIDCard");
            return (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：选取身份证
     *
     * @return true/false
     */
    public synchronized boolean selectIDCard() {
        // Same two-way dispatch as findIDCard. The result comes unboxed from the service method,
        // or false after a caught failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.selectIDCard();
        }
        Method method = null;
        try {
            method = clazz.getMethod("selectIDCard");
            return (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：读身份证
     *
     * @return 身份证数据，失败返回null
     */
    public synchronized byte[] readIDCard() {
        // Returns the raw byte array from whichever backend is active. On the reflective path, a
        // caught failure gives null.
        if (t2OUSBReader != null) {
            return t2OUSBReader.readIDCard();
        }
        Method method = null;
        try {
            method = clazz.getMethod("readIDCard");
            return (byte[]) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：读身份证
     *
     * @param isNeedFp true 需要指纹信息
     * @return 身份证数据，失败返回null
     */
    public synchronized byte[] readIDCard(boolean isNeedFp) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.readIDCard(isNeedFp);
        }
        Method method = null;
        try {
            // boolean.class, not Boolean.class, is required to match a primitive parameter. invoke
            // then unboxes the autoboxed isNeedFp from the Object array.
            method = clazz.getMethod("readIDCard", new Class<?>[]{boolean.class});
            return (byte[]) method.invoke(owner, new Object[]{isNeedFp});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：判断是否有身份证
     *
     * @return IdentityMsg
     */
    public synchronized IdentityMsg checkIDCard() {
        // In USB mode the local reader's own IdentityMsg is returned as is. Only the service path
        // needs the copying below.
        if (t2OUSBReader != null) {
            return t2OUSBReader.checkIDCard();
        }
        //获取IdentityMsg
        Method method = null;
        try {
            // Built first but returned only after all seventeen fields are copied. A failure
            // midway therefore returns null rather than a partly filled message.
            var msg = new IdentityMsg();
            method = clazz.getMethod("checkIDCard");
            // setAccessible(true) lifts the language access check for calls through this Method
            // object.
            method.setAccessible(true);
            // The result is an instance of the service's own IdentityMsg class, not of
            // com.common.entity.IdentityMsg. It cannot be cast, so its fields are read by
            // reflection.
            var serviceMsg = method.invoke(owner);

            // Resolved through mContext's class loader. If that loader cannot find the class, the
            // ClassNotFoundException branch below makes the method return null.
            var msgClass = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.IdentityMsg");
            var getName = msgClass.getMethod("getName");
            var getSex = msgClass.getMethod("getSex");
            var getNation = msgClass.getMethod("getNation");
            var getBorn = msgClass.getMethod("getBorn");
            var getAddress = msgClass.getMethod("getAddress");
            var getApartment = msgClass.getMethod("getApartment");
            var getPeriod = msgClass.getMethod("getPeriod");
            var getNo = msgClass.getMethod("getNo");
            var getHead_photo = msgClass.getMethod("getHead_photo");
            var getCountry = msgClass.getMethod("getCountry");
            var getCn_name = msgClass.getMethod("getCn_name");
            var getIdcard_version = msgClass.getMethod("getIdcard_version");
            var getCard_type = msgClass.getMethod("getCard_type");
            var getReserve = msgClass.getMethod("getReserve");
            var getPassNum = msgClass.getMethod("getPassNum");
            var getIssuesNum = msgClass.getMethod("getIssuesNum");
            // All seventeen getters are looked up before any is called. A missing one fails with
            // NoSuchMethodException before copying starts.
            var getCardSignal = msgClass.getMethod("getCardSignal");

            // Each value is cast as it is copied: byte[] for the head photo and String for every
            // other field. A null serviceMsg makes this first invoke throw NullPointerException,
            // and the method returns null.
            msg.setName((String) getName.invoke(serviceMsg));
            msg.setSex((String) getSex.invoke(serviceMsg));
            msg.setNation((String) getNation.invoke(serviceMsg));
            msg.setBorn((String) getBorn.invoke(serviceMsg));
            msg.setAddress((String) getAddress.invoke(serviceMsg));
            msg.setApartment((String) getApartment.invoke(serviceMsg));
            msg.setPeriod((String) getPeriod.invoke(serviceMsg));
            msg.setNo((String) getNo.invoke(serviceMsg));
            msg.setHead_photo((byte[]) getHead_photo.invoke(serviceMsg));
            msg.setCountry((String) getCountry.invoke(serviceMsg));
            msg.setCn_name((String) getCn_name.invoke(serviceMsg));
            msg.setIdcard_version((String) getIdcard_version.invoke(serviceMsg));
            msg.setCard_type((String) getCard_type.invoke(serviceMsg));
            msg.setReserve((String) getReserve.invoke(serviceMsg));
            msg.setPassNum((String) getPassNum.invoke(serviceMsg));
            msg.setIssuesNum((String) getIssuesNum.invoke(serviceMsg));
            msg.setCardSignal((String) getCardSignal.invoke(serviceMsg));
            return msg;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：判断是否有身份证
     *
     * @param isNeedFp true 需要指纹信息
     * @return IdentityMsg
     */
    public synchronized IdentityMsg checkIDCard(boolean isNeedFp) {
        // Same copy as checkIDCard(), except that the service call receives isNeedFp, found
        // through its boolean.class signature.
        if (t2OUSBReader != null) {
            return t2OUSBReader.checkIDCard(isNeedFp);
        }
        //获取IdentityMsg
        Method method = null;
        try {
            var msg = new IdentityMsg();
            method = clazz.getMethod("checkIDCard", new Class<?>[]{boolean.class});
            method.setAccessible(true);
            // isNeedFp is autoboxed into the Object array and unboxed by invoke for the primitive
            // parameter.
            var serviceMsg = method.invoke(owner, new Object[]{isNeedFp});

            // The class is loaded again on each call; nothing is cached between calls.
            var msgClass = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.IdentityMsg");
            var getName = msgClass.getMethod("getName");
            var getSex = msgClass.getMethod("getSex");
            var getNation = msgClass.getMethod("getNation");
            var getBorn = msgClass.getMethod("getBorn");
            var getAddress = msgClass.getMethod("getAddress");
            var getApartment = msgClass.getMethod("getApartment");
            var getPeriod = msgClass.getMethod("getPeriod");
            var getNo = msgClass.getMethod("getNo");
            var getHead_photo = msgClass.getMethod("getHead_photo");
            var getCountry = msgClass.getMethod("getCountry");
            var getCn_name = msgClass.getMethod("getCn_name");
            var getIdcard_version = msgClass.getMethod("getIdcard_version");
            var getCard_type = msgClass.getMethod("getCard_type");
            var getReserve = msgClass.getMethod("getReserve");
            var getPassNum = msgClass.getMethod("getPassNum");
            var getIssuesNum = msgClass.getMethod("getIssuesNum");
            var getCardSignal = msgClass.getMethod("getCardSignal");

            msg.setName((String) getName.invoke(serviceMsg));
            msg.setSex((String) getSex.invoke(serviceMsg));
            msg.setNation((String) getNation.invoke(serviceMsg));
            msg.setBorn((String) getBorn.invoke(serviceMsg));
            msg.setAddress((String) getAddress.invoke(serviceMsg));
            msg.setApartment((String) getApartment.invoke(serviceMsg));
            msg.setPeriod((String) getPeriod.invoke(serviceMsg));
            msg.setNo((String) getNo.invoke(serviceMsg));
            msg.setHead_photo((byte[]) getHead_photo.invoke(serviceMsg));
            msg.setCountry((String) getCountry.invoke(serviceMsg));
            msg.setCn_name((String) getCn_name.invoke(serviceMsg));
            msg.setIdcard_version((String) getIdcard_version.invoke(serviceMsg));
            msg.setCard_type((String) getCard_type.invoke(serviceMsg));
            msg.setReserve((String) getReserve.invoke(serviceMsg));
            msg.setPassNum((String) getPassNum.invoke(serviceMsg));
            msg.setIssuesNum((String) getIssuesNum.invoke(serviceMsg));
            msg.setCardSignal((String) getCardSignal.invoke(serviceMsg));
            // Returned only when the service call and every getter succeed; any caught failure
            // leads to the null below.
            return msg;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：读取身份证或IC卡
     *
     * @param callBack 读卡结果回调
     */
    public synchronized void checkID_IC(ReadCallBack callBack) {
        // In USB mode the caller's callback goes to the local reader as is. On the service path it
        // is wrapped first.
        if (t2OUSBReader != null) {
            t2OUSBReader.checkID_IC(callBack);
            return;
        }
        Method method = null;
        try {
            // The lookup uses this package's ReadCallBack interface, so the service method is
            // found only if its parameter type resolves to this exact Class object.
            method = clazz.getMethod("checkID_IC", new Class<?>[]{ReadCallBack.class});
            // The service receives an adapter rather than callBack itself. The adapter forwards
            // each of the four outcomes and drops them when callBack is null, so a null callBack
            // is accepted without error.
            method.invoke(owner, new ReadCallBack() {
                // Each adapter method is synchronized on the adapter object, not on this reader. A
                // result delivered on another thread does not wait for the reader's lock.
                @Override
                public synchronized void checkIDSuccess(IdentityMsg identityMsg) {
                    if (callBack != null) {
                        callBack.checkIDSuccess(identityMsg);
                    }
                }

                @Override
                public synchronized void checkIDfailed() {
                    if (callBack != null) {
                        callBack.checkIDfailed();
                    }
                }

                @Override
                public synchronized void checkICSuccess(String icData) {
                    if (callBack != null) {
                        callBack.checkICSuccess(icData);
                    }
                }

                @Override
                public synchronized void checkICfailed() {
                    if (callBack != null) {
                        callBack.checkICfailed();
                    }
                }
            });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    /**
     * 功能描述：获取版本号
     *
     * @return 版本号字符串
     */
    public synchronized String getVersion() {
        // The version string comes from the local reader or the service. The reflective path gives
        // null after any caught failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.getVersion();
        }
        Method method = null;
        try {
            method = clazz.getMethod("getVersion");
            return (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：获取安全模块ID号
     *
     * @return 安全模块ID号字符串
     */
    public synchronized String getIDSam() {
        // The security module ID is returned as a String by either backend, or null after a caught
        // reflective failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.getIDSam();
        }
        Method method = null;
        try {
            method = clazz.getMethod("getIDSam");
            return (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：获取身份证物理地址
     *
     * @return 物理地址数据
     */
    public synchronized byte[] getIDPhyAddr() {
        // Physical-address bytes come unchanged from whichever backend is active; null on a caught
        // reflective failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.getIDPhyAddr();
        }
        Method method = null;
        try {
            method = clazz.getMethod("getIDPhyAddr");
            return (byte[]) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：获取身份证照片数据
     *
     * @param msg 读取到的身份证信息
     * @return 照片数据
     */
    public synchronized byte[] getIDImage(IdentityMsg msg) {
        // The local reader takes the local IdentityMsg directly. The service expects its own
        // IdentityMsg type, so one is built and filled below.
        if (t2OUSBReader != null) {
            return t2OUSBReader.getIDImage(msg);
        }
        Method method = null;
        try {
            //获取IdentityMsg类
            var msgClass = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.IdentityMsg");
            method = clazz.getMethod("getIDImage", new Class<?>[]{msgClass});
            // newInstance needs an accessible no-argument constructor. Otherwise
            // IllegalAccessException or InstantiationException is caught and the method returns
            // null.
            var serviceMsg = msgClass.newInstance();
            //获取set方法
            var setName = msgClass.getMethod("setName", new Class<?>[]{String.class});
            var setSex = msgClass.getMethod("setSex", new Class<?>[]{String.class});
            var setNation = msgClass.getMethod("setNation", new Class<?>[]{String.class});
            var setBorn = msgClass.getMethod("setBorn", new Class<?>[]{String.class});
            var setAddress = msgClass.getMethod("setAddress", new Class<?>[]{String.class});
            var setApartment = msgClass.getMethod("setApartment", new Class<?>[]{String.class});
            var setPeriod = msgClass.getMethod("setPeriod", new Class<?>[]{String.class});
            var setNo = msgClass.getMethod("setNo", new Class<?>[]{String.class});
            var setHead_photo = msgClass.getMethod("setHead_photo", new Class<?>[]{byte[].class});
            var setCountry = msgClass.getMethod("setCountry", new Class<?>[]{String.class});
            var setCn_name = msgClass.getMethod("setCn_name", new Class<?>[]{String.class});
            var setIdcard_version = msgClass.getMethod("setIdcard_version", new Class<?>[]{String.class});
            var setCard_type = msgClass.getMethod("setCard_type", new Class<?>[]{String.class});
            var setReserve = msgClass.getMethod("setReserve", new Class<?>[]{String.class});
            var setPassNum = msgClass.getMethod("setPassNum", new Class<?>[]{String.class});
            var setIssuesNum = msgClass.getMethod("setIssuesNum", new Class<?>[]{String.class});
            // Each setter takes String except setHead_photo, which takes byte[]. The lookup needs
            // these exact parameter types, so a mismatch gives NoSuchMethodException.
            var setCardSignal = msgClass.getMethod("setCardSignal", new Class<?>[]{String.class});
            //赋值
            setName.invoke(serviceMsg, new Object[]{msg.getName()});
            // Wrapping each value in an Object array passes it as one argument, even when the
            // value is null. A null msg fails at its first getter with NullPointerException, so
            // the service is never called and null is returned.
            setSex.invoke(serviceMsg, new Object[]{msg.getSex()});
            setNation.invoke(serviceMsg, new Object[]{msg.getNation()});
            setBorn.invoke(serviceMsg, new Object[]{msg.getBorn()});
            setAddress.invoke(serviceMsg, new Object[]{msg.getAddress()});
            setApartment.invoke(serviceMsg, new Object[]{msg.getApartment()});
            setPeriod.invoke(serviceMsg, new Object[]{msg.getPeriod()});
            setNo.invoke(serviceMsg, new Object[]{msg.getNo()});
            setHead_photo.invoke(serviceMsg, new Object[]{msg.getHead_photo()});
            setCountry.invoke(serviceMsg, new Object[]{msg.getCountry()});
            setCn_name.invoke(serviceMsg, new Object[]{msg.getCn_name()});
            setIdcard_version.invoke(serviceMsg, new Object[]{msg.getIdcard_version()});
            setCard_type.invoke(serviceMsg, new Object[]{msg.getCard_type()});
            setReserve.invoke(serviceMsg, new Object[]{msg.getReserve()});
            setPassNum.invoke(serviceMsg, new Object[]{msg.getPassNum()});
            setIssuesNum.invoke(serviceMsg, new Object[]{msg.getIssuesNum()});
            setCardSignal.invoke(serviceMsg, new Object[]{msg.getCardSignal()});
            // The filled copy, not msg, goes to the service. The photo bytes it returns are cast
            // to byte[].
            return (byte[]) method.invoke(owner, serviceMsg);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：解码身份证照片
     *
     * @param image 照片数据
     * @return 解码后的图片
     */
    public synchronized Bitmap decodeIDImage(byte[] image) {
        // The local reader decodes directly. Otherwise the service's decoder runs, and null means
        // the call failed.
        if (t2OUSBReader != null) {
            return t2OUSBReader.decodeIDImage(image);
        }
        Method method = null;
        try {
            method = clazz.getMethod("decodeIDImage", new Class<?>[]{byte[].class});
            // Bitmap comes from the platform rather than from either package, which lets this
            // result be cast directly, while IdentityMsg values must be copied.
            return (Bitmap) method.invoke(owner, new Object[]{image});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：按旧的32解码方式解码身份证照片
     *
     * @param image 照片数据
     * @return 解码后的图片
     */
    public synchronized Bitmap old32DecodeIDImage(byte[] image) {
        // Reflective only: there is no local-reader branch. In USB mode it returns null unless
        // some instance has loaded clazz and owner.
        Method method = null;
        try {
            method = clazz.getMethod("old32DecodeIDImage", new Class<?>[]{byte[].class});
            return (Bitmap) method.invoke(owner, new Object[]{image});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：获取身份证指纹数据
     *
     * @param msg 读取到的身份证信息
     * @return 指纹数据
     */
    public synchronized byte[] getIDFinger(IdentityMsg msg) {
        // Same copy-then-call as getIDImage: the local IdentityMsg is turned into a service-side
        // one before the service's getIDFinger is invoked.
        if (t2OUSBReader != null) {
            return t2OUSBReader.getIDFinger(msg);
        }
        Method method = null;
        try {
            var msgClass = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.IdentityMsg");
            method = clazz.getMethod("getIDFinger", new Class<?>[]{msgClass});
            // A new service-side object is made on each call, so nothing from a previous call
            // carries over.
            var serviceMsg = msgClass.newInstance();
            var setName = msgClass.getMethod("setName", new Class<?>[]{String.class});
            var setSex = msgClass.getMethod("setSex", new Class<?>[]{String.class});
            var setNation = msgClass.getMethod("setNation", new Class<?>[]{String.class});
            var setBorn = msgClass.getMethod("setBorn", new Class<?>[]{String.class});
            var setAddress = msgClass.getMethod("setAddress", new Class<?>[]{String.class});
            var setApartment = msgClass.getMethod("setApartment", new Class<?>[]{String.class});
            var setPeriod = msgClass.getMethod("setPeriod", new Class<?>[]{String.class});
            var setNo = msgClass.getMethod("setNo", new Class<?>[]{String.class});
            var setHead_photo = msgClass.getMethod("setHead_photo", new Class<?>[]{byte[].class});
            var setCountry = msgClass.getMethod("setCountry", new Class<?>[]{String.class});
            var setCn_name = msgClass.getMethod("setCn_name", new Class<?>[]{String.class});
            var setIdcard_version = msgClass.getMethod("setIdcard_version", new Class<?>[]{String.class});
            var setCard_type = msgClass.getMethod("setCard_type", new Class<?>[]{String.class});
            var setReserve = msgClass.getMethod("setReserve", new Class<?>[]{String.class});
            var setPassNum = msgClass.getMethod("setPassNum", new Class<?>[]{String.class});
            var setIssuesNum = msgClass.getMethod("setIssuesNum", new Class<?>[]{String.class});
            var setCardSignal = msgClass.getMethod("setCardSignal", new Class<?>[]{String.class});
            //赋值
            setName.invoke(serviceMsg, new Object[]{msg.getName()});
            setSex.invoke(serviceMsg, new Object[]{msg.getSex()});
            setNation.invoke(serviceMsg, new Object[]{msg.getNation()});
            setBorn.invoke(serviceMsg, new Object[]{msg.getBorn()});
            setAddress.invoke(serviceMsg, new Object[]{msg.getAddress()});
            setApartment.invoke(serviceMsg, new Object[]{msg.getApartment()});
            setPeriod.invoke(serviceMsg, new Object[]{msg.getPeriod()});
            setNo.invoke(serviceMsg, new Object[]{msg.getNo()});
            setHead_photo.invoke(serviceMsg, new Object[]{msg.getHead_photo()});
            setCountry.invoke(serviceMsg, new Object[]{msg.getCountry()});
            setCn_name.invoke(serviceMsg, new Object[]{msg.getCn_name()});
            setIdcard_version.invoke(serviceMsg, new Object[]{msg.getIdcard_version()});
            setCard_type.invoke(serviceMsg, new Object[]{msg.getCard_type()});
            setReserve.invoke(serviceMsg, new Object[]{msg.getReserve()});
            setPassNum.invoke(serviceMsg, new Object[]{msg.getPassNum()});
            setIssuesNum.invoke(serviceMsg, new Object[]{msg.getIssuesNum()});
            setCardSignal.invoke(serviceMsg, new Object[]{msg.getCardSignal()});
            // The service gets the filled copy; its byte[] result is the fingerprint data, or null
            // reaches the caller after a caught failure.
            return (byte[]) method.invoke(owner, serviceMsg);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：透传指令集到身份证
     *
     * @param commandBytes 指令集（十六进制）
     * @return 返回十六进制的byte数组
     */
    public synchronized byte[] sendAPDU(byte[] commandBytes) {
        // Command bytes go unchanged to the local reader, or to the service below.
        if (t2OUSBReader != null) {
            return t2OUSBReader.sendAPDU(commandBytes);
        }
        Method method = null;
        try {
            method = clazz.getMethod("sendAPDU", new Class<?>[]{byte[].class});
            // commandBytes is passed as the one argument. A null array is forwarded as a null
            // argument rather than being rejected here.
            return (byte[]) method.invoke(owner, new Object[]{commandBytes});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：读TypeA-UID
     *
     * @return UID的值
     */
    public synchronized String readUIDTypeA() {
        // The UID string comes from the local reader or the service; null on a caught reflective
        // failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.readUIDTypeA();
        }
        Method method = null;
        try {
            method = clazz.getMethod("readUIDTypeA");
            return (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：读TypeA-UID
     *
     * @param isSelected 防冲突的类型
     * @param iSUID 是否返回UID
     * @return UID的值
     */
    public String[] readUIDTypeA(boolean isSelected, boolean iSUID) {
        // Not synchronized. In USB mode both flags are ignored, and the single UID from the
        // no-argument read is wrapped in a one-element array.
        if (t2OUSBReader != null) {
            return new String[]{t2OUSBReader.readUIDTypeA()};
        }
        Method method = null;
        try {
            method = clazz.getMethod("readUIDTypeA", new Class<?>[]{boolean.class, boolean.class});
            // The service returns a String array that is handed back as is; null after a caught
            // failure.
            return (String[]) method.invoke(owner, new Object[]{isSelected, iSUID});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：读TypeA-UID
     *
     * @param isSelected 防冲突的类型
     * @return UID的值
     */
    public synchronized String readUIDTypeA(boolean isSelected) {
        // isSelected goes to the local reader, or is matched through boolean.class and autoboxed
        // for the service.
        if (t2OUSBReader != null) {
            return t2OUSBReader.readUIDTypeA(isSelected);
        }
        Method method = null;
        try {
            method = clazz.getMethod("readUIDTypeA", new Class<?>[]{boolean.class});
            return (String) method.invoke(owner, new Object[]{isSelected});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：读TypeA-UID
     *
     * @param num 传给读卡模块的数值
     * @return UID的值
     */
    public synchronized String readUIDTypeA(int num) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.readUIDTypeA(num);
        }
        // Without a local reader, this delegates with isSelected set to true. The nested
        // synchronized call re-enters the lock this thread already holds, which Java allows.
        // Example: readUIDTypeA(3) in service mode invokes the service's readUIDTypeA(int,
        // boolean) with 3 and true.
        return readUIDTypeA(num, true);
    }

    /**
     * 功能描述：读TypeA-UID
     *
     * @param num        传给读卡模块的数值
     * @param isSelected 防冲突的类型
     * @return UID的值
     */
    public synchronized String readUIDTypeA(int num, boolean isSelected) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.readUIDTypeA(num, isSelected);
        }
        Method method = null;
        try {
            // int.class and boolean.class must appear in the same order as the service method's
            // parameters, or the lookup fails with NoSuchMethodException.
            method = clazz.getMethod("readUIDTypeA", new Class<?>[]{int.class, boolean.class});
            return (String) method.invoke(owner, new Object[]{num, isSelected});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：数据校验
     *
     * @param keyType 密钥类型
     * @param keyPass 外校密码
     * @return true/false
     */
    public synchronized boolean passwordCheckTypeA(String keyType, String keyPass) {
        // The key type and password strings are forwarded unchanged to the active backend; this
        // class does not check their format.
        if (t2OUSBReader != null) {
            return t2OUSBReader.passwordCheckTypeA(keyType, keyPass);
        }
        Method method = null;
        try {
            method = clazz.getMethod("passwordCheckTypeA", new Class<?>[]{String.class, String.class});
            return (boolean) method.invoke(owner, new Object[]{keyType, keyPass});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：数据校验
     *
     * @param keyType  密钥类型
     * @param keyPass  外校密码
     * @param blockNum 块号
     * @return true/false
     */
    public synchronized boolean passwordCheckTypeA(String keyType, String keyPass, int blockNum) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.passwordCheckTypeA(keyType, keyPass, blockNum);
        }
        Method method = null;
        try {
            // The parameter types String, String, int select the overload that also takes a block
            // number, so argument order must match.
            method = clazz.getMethod("passwordCheckTypeA", new Class<?>[]{String.class, String.class, int.class});
            return (boolean) method.invoke(owner, new Object[]{keyType, keyPass, blockNum});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：读TypeA数据
     *
     * @return 字符串形式的Hex数据
     */
    public synchronized String readDataTYPEA() {
        // Block data comes back as a hex String from either backend; null on a caught reflective
        // failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.readDataTYPEA();
        }
        Method method = null;
        try {
            method = clazz.getMethod("readDataTYPEA");
            return (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：添加钱包指令
     *
     * @param addOrSub ADD:钱包加值指令 SUB:钱包减值指令
     * @param money    金额
     * @return true/false
     */
    public synchronized boolean addSubCommand(int addOrSub, String money) {
        // addOrSub is not checked here, so values other than ADD or SUB reach the reader as given.
        if (t2OUSBReader != null) {
            return t2OUSBReader.addSubCommand(addOrSub, money);
        }
        Method method = null;
        try {
            method = clazz.getMethod("addSubCommand", new Class<?>[]{int.class, String.class});
            return (boolean) method.invoke(owner, new Object[]{addOrSub, money});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：读取钱包原始数据
     */
    public synchronized String readWalletCommand() {
        // The raw wallet data is a String from either backend; null on a caught reflective
        // failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.readWalletCommand();
        }
        Method method = null;
        try {
            method = clazz.getMethod("readWalletCommand");
            return (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：写钱包指令
     *
     * @param commandLog 执行扣款、加钱操作的命令
     * @return true/false
     */
    public synchronized boolean writeWalletCommand(String commandLog) {
        // commandLog is forwarded unchanged; the boolean result comes from the active backend.
        if (t2OUSBReader != null) {
            return t2OUSBReader.writeWalletCommand(commandLog);
        }
        Method method = null;
        try {
            method = clazz.getMethod("writeWalletCommand", new Class<?>[]{String.class});
            return (boolean) method.invoke(owner, new Object[]{commandLog});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：修改密码
     *
     * @param oldNewPassnum_E 原密码+新密码
     * @return true/false
     */
    public synchronized boolean changePassword(String oldNewPassnum_E) {
        // The combined old-plus-new password string is forwarded unchanged; this class does not
        // split or check it.
        if (t2OUSBReader != null) {
            return t2OUSBReader.changePassword(oldNewPassnum_E);
        }
        Method method = null;
        try {
            method = clazz.getMethod("changePassword", new Class<?>[]{String.class});
            return (boolean) method.invoke(owner, new Object[]{oldNewPassnum_E});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：写TypeA数据
     *
     * @param data 写入的Hex数据
     * @return true/false
     */
    public synchronized boolean writeDataTypeA(String data) {
        // Hex data goes unchanged to the active backend; false on a caught reflective failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.writeDataTypeA(data);
        }
        Method method = null;
        try {
            method = clazz.getMethod("writeDataTypeA", new Class<?>[]{String.class});
            return (boolean) method.invoke(owner, new Object[]{data});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：串口读卡模块更新升级
     *
     * @param callBack 升级结果回调
     */
    public synchronized void serialModuleUpdate(T2OReaderCallBack callBack) {
        // Reflective only, with no local-reader branch. When the reflective call fails, for
        // instance with no loaded clazz in USB mode, callBack is never called at all.
        Method method = null;

        try {
            method = clazz.getMethod("serialModuleUpdate", new Class<?>[]{T2OReaderCallBack.class});
            // The adapter forwards updateComplete only when callBack is non-null. It locks on the
            // adapter, not on this reader, so a result on another thread does not wait for the
            // reader's lock.
            method.invoke(owner, new T2OReaderCallBack() {
                @Override
                public synchronized void updateComplete(boolean success) {
                    if (callBack != null)
                        callBack.updateComplete(success);
                }
            });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    /**
     * 功能描述：USB读卡模块更新升级
     *
     * @param context 上下文
     * @return true升级成功/false升级失败
     */
    public synchronized boolean usbModuleUpdate(Context context) {
        // The context goes to the local reader's update, or to the service through its
        // Context.class signature.
        if (t2OUSBReader != null) {
            return t2OUSBReader.usbModuleUpdate(context);
        }
        Method method = null;
        try {
            method = clazz.getMethod("usbModuleUpdate", new Class<?>[]{Context.class});
            return (boolean) method.invoke(owner, new Object[]{context});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }

    /**
     * 功能描述：解码project.bin
     *
     * @return byte[] project.bin的内容
     */
    public synchronized byte[] decodeProjectBin() {
        // The decoded bytes come from either backend; null on a caught reflective failure.
        if (t2OUSBReader != null) {
            return t2OUSBReader.decodeProjectBin();
        }
        Method method = null;
        try {
            method = clazz.getMethod("decodeProjectBin");
            return (byte[]) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }

    /**
     * 功能描述：读银行卡磁道号
     *
     * @return 银行卡磁道数据
     */
    public String readCreditNum() {
        // Neither synchronized nor checking the local reader, so every call goes through
        // reflection. With no loaded clazz it returns null.
        Method method = null;
        try {
            method = clazz.getMethod("readCreditNum");
            return (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return null;
    }
}
