/*
 * Wraps an ID-card and contactless-card reader whose implementation lives in another installed
 * package. The wrapper loads that package's class through the package's own class loader and
 * forwards each call to it by reflection. A constructor must run first. It stores the loaded class
 * and a delegate instance in static fields that every IdCard object and every static method share,
 * so the most recently constructed object decides where all calls go. Each forwarding method looks
 * up the target by name and parameter types and invokes it; on failure it either rethrows through
 * throwException as a local exception type, or prints the error and returns a default such as
 * null, false or -1. decodeIdCardBaseInfo is the exception: it parses a raw card buffer locally
 * into an IdentityMsg and reformats name, nation, sex, dates and address for display.
 */
package com.common.apiutil.idcard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.common.apiutil.CommonException;
import com.common.apiutil.DeviceAlreadyOpenException;
import com.common.apiutil.DeviceNotFoundException;
import com.common.apiutil.DeviceNotOpenException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.TimeoutException;
import com.common.apiutil.util.SystemUtil;
import com.common.entity.IdentityMsg;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdCard {
    /**
     * Loaded delegate class. It is static, so each constructor overwrites it and every wrapper,
     * static or instance, reflects against whatever the last successful loadClass produced. It
     * stays null until some constructor gets past loadClass; until then each wrapper's getMethod
     * call throws NullPointerException.
     */
    private static Class clazz;
    /**
     * Delegate instance that every wrapper invokes on, shared statically like clazz. It can stay
     * null even after clazz is set, for example when newInstance fails. Method.invoke on an
     * instance method with a null target then throws NullPointerException, which the wrappers
     * report as NoClassObjectsException.
     */
    private static Object owner;

    /**
     * Reader type codes; per the doc comment on open(int), 0 selects the serial reader and 1 the
     * USB reader, and the value is passed through unchanged.
     */
    public static final int IDREADER_TYPE_UART = 0;
    public static final int IDREADER_TYPE_USB = 1;

    public static final int READER_PID_SMALL = 22352;
    public static final int READER_VID_SMALL = 1155;
    public static final int READER_PID_BIG = 50010;
    public static final int READER_VID_BIG = 1024;
    public static final int READER_PID_WINDOWS = 650;
    public static final int READER_VID_WINDOWS = 10473;

    /**
     * Set by decodeIdCardBaseInfo to the very array it was given, not a copy, and only after the
     * null and length checks pass.
     */
    public static byte[] idcardData;
    /**
     * Section lengths taken from the 6-byte header on each decode and overwritten by the next one;
     * the parser slices fields by fixed offsets, not by these values.
     */
    private static int imageDatalength, fplength , contentLength;
    private static String[] nation_list;

    static {
        nation_list = new String[]{"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮",
                "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克",
                "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西",
                "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
                "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克",
                "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙",
                "鄂伦春", "赫哲", "门巴", "珞巴", "基诺", "", "", "穿青人", "\ue26f\u5bb6\u4eba",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "其他", "外国血统", "", ""};
    }

    /**
     * Builds the delegate from the other package's class using its first two-parameter
     * constructor, passing type and context. A missing package or class, or a failed access, is
     * only printed, which leaves clazz or owner unset. An exception thrown inside the delegate's
     * constructor is rethrown through throwException as a CommonException subtype.
     */
    public IdCard(int type, Context context) throws CommonException {
        SystemUtil.releaseReflectionLimit();
        try {
            // CONTEXT_INCLUDE_CODE gives the returned context a class loader that can load the
            // other package's code, and CONTEXT_IGNORE_SECURITY lifts the platform restriction on
            // doing so. A package that is not installed throws NameNotFoundException here.
            Context otherContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader localClassLoader = otherContext.getClassLoader();
            clazz = localClassLoader.loadClass("com.common.apiutil.idcard.IdCard");
            // Declared constructors include non-public ones, so a non-public two-parameter
            // constructor can be chosen.
            Constructor[] cs = clazz.getDeclaredConstructors();
            Constructor idcard = null;
            // Stops at the first constructor with two parameters. If none has two, the loop ends
            // with the last constructor examined still in idcard.
            for (int i = 0; i < cs.length; i++) {
                idcard = cs[i];
                if (idcard.getGenericParameterTypes().length == 2)
                    break;
            }
            // type is autoboxed for the varargs call. An exception the delegate constructor throws
            // arrives wrapped in InvocationTargetException.
            owner = idcard.newInstance(type, context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NullPointerException e) {
            // Catches any NullPointerException here, such as one from a null context or from an
            // empty constructor array leaving idcard null. It is printed as
            // NoClassObjectsException, not thrown, so the object is still created.
            new NoClassObjectsException().printStackTrace();
        }
    }


    /**
     * Same loading path as the two-argument constructor, but it picks a one-parameter constructor
     * and passes the path string. Every failure, including one inside the delegate constructor, is
     * only printed. NullPointerException is not caught here, so a null context escapes this
     * constructor.
     */
    public IdCard(Context context, String path) {
        SystemUtil.releaseReflectionLimit();
        try {
            Context otherContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader localClassLoader = otherContext.getClassLoader();
            clazz = localClassLoader.loadClass("com.common.apiutil.idcard.IdCard");
            Constructor[] cs = clazz.getDeclaredConstructors();
            Constructor idcard = null;
            for (int i = 0; i < cs.length; i++) {
                idcard = cs[i];
                if (idcard.getGenericParameterTypes().length == 1)
                    break;
            }
            owner = idcard.newInstance(path);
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
        }
    }

    /**
     * Loads a differently named class from the same package and builds it with a one-parameter
     * constructor given the context. Because clazz is replaced, later wrappers look methods up on
     * this class; any method it lacks raises NoSuchMethodException, which is printed and the
     * wrapper's default returned.
     */
    public IdCard(Context context) {
        SystemUtil.releaseReflectionLimit();
        try {
            Context otherContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader localClassLoader = otherContext.getClassLoader();
            clazz = localClassLoader.loadClass("com.telpo.tps550.api.idcard.IdCard");
            Constructor[] cs = clazz.getDeclaredConstructors();
            Constructor idcard = null;
            for (int i = 0; i < cs.length; i++) {
                idcard = cs[i];
                if (idcard.getGenericParameterTypes().length == 1)
                    break;
            }
            owner = idcard.newInstance(context);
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
        }
    }

    /**
     * Synchronized instance wrappers lock this object, while the static ones lock IdCard.class, so
     * the two kinds do not exclude each other even though they share one delegate. Returns false
     * when lookup or access fails. Delegate exceptions map through throwException, and a missing
     * class or delegate throws NoClassObjectsException.
     */
    public synchronized boolean isSerialReader() throws CommonException {
        boolean result = false;
        try {
            Method method = clazz.getMethod("isSerialReader");
            // The delegate's boxed Boolean is unboxed here; a null result would raise
            // NullPointerException, reported like a missing delegate.
            result = (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }

    /**
     * 打开Uart串口识别器
     */
    public synchronized static void open() throws CommonException {
        try {
            // Static wrappers need no instance, only a constructor that ran earlier and set clazz
            // and owner. With no return value, failure shows only as a thrown exception or a
            // printed trace.
            Method method = clazz.getMethod("open");
            method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

    /**
     * 打开识别器
     */
    public synchronized static void open(Context context) throws CommonException {
        try {
            // Passes the caller's context through to the delegate; this wrapper neither checks nor
            // keeps it.
            Method method = clazz.getMethod("open", Context.class);
            method.invoke(owner, context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

    /**
     * 打开Uart串口识别器
     *
     * @param baudrate
     * @param port
     */
    public synchronized static void open(int baudrate, int port) throws CommonException {
        try {
            Method method = clazz.getMethod("open", int.class, int.class);
            // The ints are boxed for invoke and unboxed to match the int.class parameters; no
            // range check on baudrate or port happens here.
            method.invoke(owner, baudrate, port);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

    /**
     * 打开Uart串口识别器
     *
     * @param deviceNumber
     * @throws CommonException
     */
    public synchronized static void open(int deviceNumber, String serialPortPath) throws CommonException {
        try {
            Method method = clazz.getMethod("open", int.class, String.class);
            // serialPortPath is passed as given, null included; interpreting it is left to the
            // delegate.
            method.invoke(owner, deviceNumber, serialPortPath);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

    /**
     * 打开类型得识别器
     * IdCard.IDREADER_TYPE_UART : 串口
     * IdCard.IDREADER_TYPE_USB : USB
     *
     * @param deviceNumber
     * @throws CommonException
     */
    public synchronized static void open(int deviceNumber) throws CommonException {
        try {
            // Differs from open(int, int) only by arity in the lookup, so the parameter list
            // passed to getMethod alone decides which delegate overload runs.
            Method method = clazz.getMethod("open", int.class);
            method.invoke(owner, deviceNumber);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

    /**
     * 打开USB识别证
     *
     * @param type
     * @param context
     * @return
     */
    public synchronized static int open(int type, Context context) {
        // Unlike the other open overloads this one throws nothing. Every failure, delegate
        // exceptions included, is printed and -1 returned, so callers must check the code.
        int ret = -1;
        try {
            Method method = clazz.getMethod("open", int.class, Context.class);
            ret = (int) method.invoke(owner, type, context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return ret;
    }

    /**
     * 获取个人信息
     *
     * @param timeout
     * @return
     * @throws CommonException
     */
    public synchronized static IdentityMsg checkIdCard(int timeout) throws CommonException {
        // Stays null when lookup or access fails; those failures are printed, not thrown.
        IdentityMsg idmentity = null;
        try {
            Method method = clazz.getMethod("checkIdCard", int.class);
            Object result = method.invoke(owner, timeout);
            // The delegate returns its own IdentityMsg type from another class loader, so the
            // value is not cast. Serializing it to JSON and parsing that into the local
            // IdentityMsg copies the properties whose names match.
            idmentity = JSON.parseObject(JSON.toJSONString(result), IdentityMsg.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return idmentity;
    }

    /**
     * 读取港、澳、台证件
     *
     * @param timeout
     * @return
     */
    public synchronized IdentityMsg checkIdCardOverseas(int timeout) throws CommonException {
        IdentityMsg idmentity = null;
        try {
            // Instance method, while checkIdCard is static; both share the same static delegate.
            Method method = clazz.getMethod("checkIdCardOverseas", int.class);
            Object result = method.invoke(owner, timeout);
            // Same JSON copy as checkIdCard, for the same class-loader reason.
            idmentity = JSON.parseObject(JSON.toJSONString(result), IdentityMsg.class);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return idmentity;
    }

    /**
     * 读取港、澳、台证件
     *
     * @return
     */
    public synchronized IdentityMsg checkIdCardOverseas() throws CommonException {
        IdentityMsg idmentity = null;
        try {
            // Selects the delegate's no-argument overload; any waiting or timeout rule is the
            // delegate's.
            Method method = clazz.getMethod("checkIdCardOverseas");
            Object result = method.invoke(owner);
            idmentity = JSON.parseObject(JSON.toJSONString(result), IdentityMsg.class);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return idmentity;
    }

    /**
     * 寻卡并读取序列号
     *
     * @return
     */
    public synchronized String readUIDTypeA() {
        String result = null;
        try {
            // Returns null on any failure. Delegate exceptions are printed rather than mapped, so
            // null is the caller's only failure signal.
            Method method = clazz.getMethod("readUIDTypeA");
            result = (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 寻卡并对密码进行校验
     *
     * @param sectornumber 块数
     * @param passtext     密码
     * @return
     */
    public synchronized boolean passwordCheckTypeA(String sectornumber, String passtext) {
        boolean result = false;
        try {
            // Both strings are passed untouched. A lookup or delegate failure also gives false,
            // which callers cannot tell apart from a failed check.
            Method method = clazz.getMethod("passwordCheckTypeA", String.class, String.class);
            result = (boolean) method.invoke(owner, sectornumber, passtext);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 寻卡并按指定密钥类型对密码进行校验
     *
     * @param sectornumber 块数
     * @param passtext     密码
     * @return
     */
    public synchronized boolean passwordCheckTypeA(String sectornumber, String passtext, int keytype) {
        boolean result = false;
        try {
            // Adding keytype to the lookup selects the three-parameter overload; the
            // false-on-failure rule is the same.
            Method method = clazz.getMethod("passwordCheckTypeA", String.class, String.class, int.class);
            result = (boolean) method.invoke(owner, sectornumber, passtext, keytype);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 读取TYPE - A卡数据
     *
     * @return
     */
    public synchronized String readDataTYPEA() {
        String result = null;
        try {
            // Null both when no data is read and after any printed failure.
            Method method = clazz.getMethod("readDataTYPEA");
            result = (String) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 写TYPE - A卡数据
     *
     * @param writetext
     * @return
     */
    public synchronized boolean writeDataTypeA(String writetext) {
        boolean result = false;
        try {
            // False after any printed failure as well as on a failed write.
            Method method = clazz.getMethod("writeDataTypeA", String.class);
            result = (boolean) method.invoke(owner, writetext);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 读TYPE-A卡或身份证
     *
     * @param callBack
     */
    public synchronized void checkID_IC(final ReadCallBack callBack) {

        try {
            Method method = clazz.getMethod("checkID_IC", ReadCallBack.class);
            // Wraps the callback so the delegate always gets a non-null object while the caller's
            // callback may be null. Each forwarding method synchronizes on the wrapper, so
            // callbacks arriving through it run one at a time.
            method.invoke(owner, new ReadCallBack() {
                @Override
                public synchronized void checkIDSuccess(IdentityMsg identity) {
                    if (callBack != null) {
                        callBack.checkIDSuccess(identity);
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
     * 复位模块
     *
     * @return
     */
    public synchronized boolean resetModule() {
        boolean result = false;
        try {
            // This no-argument overload returns boolean; the static resetModule(int) returns an
            // int code instead.
            Method method = clazz.getMethod("resetModule");
            result = (boolean) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 获取身份证带头像的数据,可以通过saveIdCardImage保存到本地
     *
     * @return
     */
    public synchronized static byte[] getIdCardImage() throws CommonException {
        byte[] result = null;
        try {
            Method method = clazz.getMethod("getIdCardImage");
            // Returning inside try means the final return is reached only after a printed failure,
            // with result still null. The same shape recurs in the wrappers below.
            result = (byte[]) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }


    /**
     * 保存身份证带头像的数据
     *
     * @param idCardData
     * @param path
     * @return
     */
    public synchronized static int saveIdCardImage(byte[] idCardData, String path) {
        int result = -1;
        try {
            Method method = clazz.getMethod("saveIdCardImage", byte[].class, String.class);
            // -1 after any printed failure; all errors, delegate ones included, are printed rather
            // than thrown.
            result = (int) method.invoke(owner, idCardData, path);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 获取港、澳、台证件照头像
     *
     * @param identityMsg
     * @return
     */
    public synchronized byte[] getIdCardImageOverseas(IdentityMsg identityMsg) throws CommonException {
        byte[] result = null;
        try {
            Method method = clazz.getMethod("getIdCardImageOverseas", IdentityMsg.class);
            // identityMsg is passed as is; only results, and only in the check methods, go through
            // the JSON copy.
            result = (byte[]) method.invoke(owner, identityMsg);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }

    /**
     * 读取指纹数据
     *
     * @return
     */
    public synchronized static byte[] getFringerPrint() throws CommonException {
        byte[] result = null;
        try {
            // getMethod matches by exact string, so the method name here must stay exactly as
            // written to find the delegate method.
            Method method = clazz.getMethod("getFringerPrint");
            result = (byte[]) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }

    /**
     * 读取港、澳、台指纹
     *
     * @param identityMsg
     * @return
     */
    public synchronized byte[] getFringerPrintOverseas(IdentityMsg identityMsg) throws CommonException {
        byte[] result = null;
        try {
            Method method = clazz.getMethod("getFringerPrintOverseas", IdentityMsg.class);
            // Same pass-through of the local IdentityMsg as getIdCardImageOverseas.
            result = (byte[]) method.invoke(owner, identityMsg);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }

    /**
     * 解析头像数据
     *
     * @param idCardData
     * @return
     */
    public static synchronized Bitmap decodeIdCardImage(byte[] idCardData) throws CommonException {
        Bitmap result = null;
        try {
            Method method = clazz.getMethod("decodeIdCardImage", byte[].class);
            // The cast makes the byte array one argument of the varargs invoke.
            result = (Bitmap) method.invoke(owner, (Object) idCardData);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }


    /**
     * 解析港、澳、台证件头像
     *
     * @param idCardData
     * @return
     */
    public synchronized Bitmap decodeIdCardImageOverseas(byte[] idCardData) throws CommonException {
        try {
            Method method = clazz.getMethod("decodeIdCardImageOverseas", byte[].class);
            // Returns straight from invoke; null is reached only after a printed lookup or access
            // failure.
            return (Bitmap) method.invoke(owner, (Object) idCardData);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return null;
    }

    /**
     * 获取sam id
     *
     * @return
     */
    public synchronized static String getSAM() throws CommonException {
        String result = null;
        try {
            // Null after printed failures; delegate exceptions map through throwException.
            Method method = clazz.getMethod("getSAM");
            result = (String) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }

    /**
     * Returns the delegate's version string, or null after a printed lookup or access failure;
     * delegate exceptions map through throwException.
     */
    public synchronized static String getVersion() throws CommonException {
        String result = null;
        try {
            Method method = clazz.getMethod("getVersion");
            result = (String) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }

    public synchronized static byte[] getPhyAddr() throws CommonException {
        byte[] result = null;
        try {
            // Same pattern with a byte array result.
            Method method = clazz.getMethod("getPhyAddr");
            result = (byte[]) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            throw new NoClassObjectsException();
        }
        return result;
    }

    /**
     * 关闭识别器
     *
     * @return
     */
    public synchronized static int close() {
        // -1 after any printed failure. clazz and owner are not cleared, so wrappers can still be
        // called after closing.
        int result = -1;
        try {
            Method method = clazz.getMethod("close");
            result = (int) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 关闭USB识别器
     */
    public synchronized void usbClose() {
        try {
            // No result; every failure is only printed.
            Method method = clazz.getMethod("usbClose");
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
     * 判断数字
     *
     * @param str
     * @return
     */
    public synchronized static boolean isNumeric(String str) {
        boolean result = false;
        try {
            // Even this plain string check goes through the delegate. Without a loaded delegate it
            // prints NoClassObjectsException and returns false, and decodeIdCardBaseInfo relies on
            // it for nation codes.
            Method method = clazz.getMethod("isNumeric", String.class);
            result = (boolean) method.invoke(owner, str);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }


    /**
     * 关闭流
     */
    public synchronized void closeStream() {
        try {
            // Failures are printed only; the caller gets no signal.
            Method method = clazz.getMethod("closeStream");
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
     * 全步骤读取
     */
    public synchronized void allStep() {
        try {
            // Failures are printed only; no result is returned.
            Method method = clazz.getMethod("allStep");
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
     * 寻卡
     *
     * @return
     */
    public synchronized boolean findCard() {
        boolean result = false;
        try {
            Method method = clazz.getMethod("findCard");
            // False on any failure, a delegate exception included, which is printed.
            result = (boolean) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 选卡
     *
     * @return
     */
    public synchronized boolean selectCard() {
        boolean result = false;
        try {
            Method method = clazz.getMethod("selectCard");
            // Same false-on-failure rule as findCard.
            result = (boolean) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 读卡
     *
     * @return
     */
    public synchronized boolean readCard() {
        boolean result = false;
        try {
            Method method = clazz.getMethod("readCard");
            // Same false-on-failure rule as findCard.
            result = (boolean) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * USB寻卡
     *
     * @return
     */
    public synchronized int usb_idcard_find() {
        int result = -1;
        try {
            Method method = clazz.getMethod("usb_idcard_find");
            // -1 after any printed failure.
            result = (int) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * USB选卡
     *
     * @return
     */
    public synchronized int usb_idcard_select() {
        int result = -1;
        try {
            Method method = clazz.getMethod("usb_idcard_select");
            // -1 after any printed failure.
            result = (int) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * USB读卡
     *
     * @return
     */
    public synchronized byte[] usb_idcard_read() {
        byte[] result = null;
        try {
            Method method = clazz.getMethod("usb_idcard_read");
            // Null after any printed failure.
            result = (byte[]) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 除法
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 精度
     * @return 两个参数的商
     * @throws IllegalAccessException
     */
    public synchronized static double div(double v1, double v2, int scale) throws IllegalAccessException {
        // -1 is returned after printed failures.
        double result = -1;
        try {
            Method method = clazz.getMethod("div", double.class, double.class, int.class);
            result = (double) method.invoke(owner, v1, v2, scale);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // Only a delegate exception whose text contains IllegalAccessException is rethrown, as
            // a new IllegalAccessException with no message. Any other delegate exception is
            // dropped without printing, and -1 returned.
            if (e.getTargetException().toString().contains("IllegalAccessException"))
                throw new IllegalAccessException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    private String selectSerial() {
        String result = null;
        try {
            Method method = clazz.getMethod("selectSerial");
            result = (String) method.invoke(owner);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 模块复位
     *
     * @param type
     * @return
     */
    public static synchronized int resetModule(int type) {
        // Returns the delegate's int code, or -1 after any printed failure.
        int result = -1;
        try {
            Method method = clazz.getMethod("resetModule", int.class);
            result = (int) method.invoke(owner, type);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }

    /**
     * 静脉
     *
     * @param buffer
     * @param fingerprint
     * @return
     */
    public synchronized static int getimage(byte[] buffer, byte[] fingerprint) {

        // Both arrays are handed over by reference; -1 after any printed failure.
        int result = -1;
        try {
            Method method = clazz.getMethod("getimage", byte[].class, byte[].class);
            result = (int) method.invoke(owner, buffer, fingerprint);
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return result;
    }


    /**
     * 根据字节解析基本个人信息和头像。基本个人信息存在返回IdentityMsg对象，头像存在IdentityMsg.head_photo中
     *
     * @param idcardData
     * @return
     */
    public static IdentityMsg decodeIdCardBaseInfo(byte[] idcardData) {
        // Null input returns null before anything else, leaving idcardData untouched.
        if (idcardData == null)
            return null;
        // Only buffers of exactly 1295, 1297 or 2321 bytes are parsed; any other length returns
        // null.
        if (idcardData.length != 1297 && idcardData.length != 2321 && idcardData.length != 1295)
            return null;
        IdCard.idcardData = idcardData;
        byte[] IObuffer = null;
        // A 1295-byte buffer skips 8 leading bytes and the others skip 10, and every case drops
        // the final byte. So 1295 and 1297 both yield 1286 bytes, and 2321 yields 2310.
        if (idcardData.length == 1295) {
            IObuffer = Arrays.copyOfRange(idcardData, 8, idcardData.length - 1);
        } else {
            IObuffer = Arrays.copyOfRange(idcardData, 10, idcardData.length - 1);
        }
        // Local table of 100 names indexed by nation code minus one; it shadows the static
        // nation_list, and only this copy is read below. Code 01 gives 汉, 97 gives 其他 and 98 gives
        // 外国血统.
        String[] nation_list = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西",
                "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京",
                "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺", "", "", "穿青人", "\ue26f\u5bb6\u4eba",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "其他", "外国血统", "", ""};

        /**
         * 前6个字节 [文字总长度][照片长度][指纹长度]
         */
        byte[] payload = Arrays.copyOfRange(IObuffer, 6, IObuffer.length);
        // payload drops the 6-byte length header: 1280 bytes from a 1286-byte IObuffer, 2304 from
        // a 2310-byte one.
        imageDatalength = (char) IObuffer[2] * 256 + (char) IObuffer[3];
        /**
         * 第1-2个字节，文字信息的总长度
         */
        contentLength = IObuffer[0] << 8 & 0x0000FF00;
        // Each header length is big-endian: the high byte shifted left 8 and masked to 0xFF00,
        // plus the low byte, so bytes 0x01 and 0x00 give 256.
        contentLength += IObuffer[1];
        /**
         * 第3-4个字节，照片的总长度
         */
        imageDatalength = IObuffer[2] << 8 & 0x0000FF00;
        imageDatalength += IObuffer[3];
        /**
         * 第5-6个字节，指纹数据的总长度
         */
        fplength = IObuffer[4] << 8 & 0x0000FF00;
        fplength += IObuffer[5];

        IdentityMsg identityMsg = new IdentityMsg();
        String strText = null;
        try {
            // Decodes with the charset named UTF16-LE at two bytes per character, so 1280 payload
            // bytes give 640 characters. The first 256 bytes become the 128 text characters the
            // substrings below index.
            strText = new String(payload, "UTF16-LE");
            // Re-encodes as UTF-8 and decodes with the platform default charset, which is UTF-8 on
            // Android.
            strText = new String(strText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityMsg.setName(strText.substring(0, 60));
        identityMsg.setSex(strText.substring(60, 61));
        identityMsg.setNo(strText.substring(61, 76));
        identityMsg.setCountry(strText.substring(76, 79));
        identityMsg.setCn_name(strText.substring(79, 94));
        identityMsg.setPeriod(strText.substring(94, 110));
        identityMsg.setBorn(strText.substring(110, 118));
        identityMsg.setIdcard_version(strText.substring(118, 120));
        identityMsg.setApartment(strText.substring(120, 124));
        // Character 124 is the card type, and it decides whether the second layout below replaces
        // these fields.
        identityMsg.setCard_type(strText.substring(124, 125));
        identityMsg.setReserve(strText.substring(125, 128));

        // The photo starts at payload byte 256, right after the text: 1024 bytes for a 1280-byte
        // payload, 2048 for a 2304-byte one.
        byte[] head_photo = Arrays.copyOfRange(payload, 256, payload.length);
        identityMsg.setHead_photo(head_photo);

        // Any other card type, a blank included, is re-read with a second layout: a 15-character
        // name, sex, a two-character nation code, birth date and a 35-character address.
        if (!"I".equals(identityMsg.getCard_type())) {
            identityMsg.setName(strText.substring(0, 15));
            identityMsg.setSex(strText.substring(15, 16));
            // Two spaces leave nation unset, and the mapping step below then sets it to 其他.
            if (!strText.substring(16, 18).equals("  ")) {
                identityMsg.setNation(strText.substring(16, 18));
            }
            identityMsg.setBorn(strText.substring(18, 26));
            String s = strText.substring(26, 61).trim();
            boolean hasType2 = false;
            // Looks for any character that is not CJK, an ASCII digit or a full-width digit.
            for (int i = 0; i < s.length(); i++) {
                String character = "" + s.charAt(i);
                if (isChinese(character) || isSimpleNumber(character) || isAllNumber(character)) { // 是否有汉字 数字 全角数字
                    continue;
                } else {
                    hasType2 = true;
                    break;
                }
            }
            // If one exists, the address is cut just before its first occurrence, so 某路12号-3室
            // becomes 某路12号.
            if (hasType2) {
                StringBuilder stringBuilder = new StringBuilder();
                int endLength = s.length();
                for (int i = 0; i < s.length(); i++) {
                    String character = "" + s.charAt(i);
                    if (isChinese(character) || isSimpleNumber(character) || isAllNumber(character)) { // 是否有汉字 数字 全角数字
                        continue;
                    } else {
                        endLength = i;
                        break;
                    }
                }
                stringBuilder.append(s.substring(0, endLength));

                identityMsg.setAddress(stringBuilder.toString());
            } else {
                identityMsg.setAddress(s);
            }

            // Number and issuing authority are re-read with trimming; period keeps its padding for
            // the date step below.
            identityMsg.setNo(strText.substring(61, 79).trim());
            identityMsg.setApartment(strText.substring(79, 94).trim());
            identityMsg.setPeriod(strText.substring(94, 110));

            // setPassNum and setIssuesNum are called only when their ranges are not all spaces, so
            // those fields otherwise stay unset.
            if (!strText.substring(110, 119).equals("         ")) {
                identityMsg.setPassNum(strText.substring(110, 119));
            }
            if (!strText.substring(119, 121).equals("  ")) {
                identityMsg.setIssuesNum(strText.substring(119, 121));
            }
            // Character 124, the card type already read, is also stored through setCardSignal
            // unless it is a space.
            if (!strText.substring(124, 125).equals(" ")) {
                identityMsg.setCardSignal(strText.substring(124, 125));
            }
            // Same slice as the first layout's photo, so the photo does not change between
            // layouts.
            byte[] head_photo_Comfrom = Arrays.copyOfRange(payload, 256, payload.length);
            identityMsg.setHead_photo(head_photo_Comfrom);

        }
        // Reformats the trimmed name for display. The result is written back only when the builder
        // ends up non-empty, or, for names without CJK, when they exceed 26 characters.
        StringBuilder stringBuilder = new StringBuilder();
        String name = identityMsg.getName().trim();
        if (countChinese(name) != 0) {
            // Names of up to four characters get a space after each character, so 中文 becomes "中 文
            // " with a trailing space.
            if (name.length() <= 4) {
                for (char c : name.toCharArray()) {
                    stringBuilder.append(c);
                    stringBuilder.append(" ");
                }
            } else if (name.length() > 14) {
                // When non-CJK characters outnumber CJK ones, the name is cut at the first
                // character that is not CJK, a middle dot or a space. Otherwise it is split after
                // 14 characters with a newline and three tabs.
                if (name.length() - countChinese(name) > countChinese(name)) {
                    int endLength = name.length();
                    for (int i = 0; i < name.length(); i++) {
                        String character = "" + name.charAt(i);
                        if (isChinese(character) || "·".equals(character) || " ".equals(character)) {
                            continue;
                        } else {
                            endLength = i;
                            break;
                        }
                    }
                    stringBuilder.append(name.substring(0, endLength));
                } else {
                    stringBuilder.append(name.substring(0, 14));
                    stringBuilder.append("\n\t\t\t");
                    stringBuilder.append(name.substring(14));
                }

            }
            if (!stringBuilder.toString().equals(""))
                identityMsg.setName(stringBuilder.toString());
        } else if (name.length() > 26) {
            // 在前26个字符内最后一个空格或逗号之后换行
            String head = name.substring(0, 26);
            // A space at 10 and a comma at 20 give a break at 20, and a space at 20 with a comma
            // at 10 also gives 20. With neither, the break is 26 and the first 27 characters stay
            // on line one.
            int breakIndex = head.lastIndexOf(" ");
            int lastComma = head.lastIndexOf(",");
            if (breakIndex == -1 && lastComma == -1) {
                breakIndex = 26;
            } else if (breakIndex <= lastComma) {
                breakIndex = lastComma;
            }
            stringBuilder.append(name.substring(0, breakIndex + 1));
            stringBuilder.append("\n\t\t\t");
            stringBuilder.append(name.substring(breakIndex + 1));
            identityMsg.setName(stringBuilder.toString());
        }
        String nation = identityMsg.getNation();
        try {
            // isNumeric here is the reflective wrapper, so codes map only while a delegate is
            // loaded; otherwise it returns false and nation becomes 其他. Code 01 gives 汉, while 00
            // and 99 give 其他.
            if (nation != null && isNumeric(nation) && Integer.parseInt(nation) > 0
                    && Integer.parseInt(nation) != 99)  //国家码从01开始
                identityMsg.setNation(nation_list[Integer.parseInt(nation) - 1]);
            else {
                identityMsg.setNation("其他");
            }
        } catch (NumberFormatException e) {
            // Reached only if isNumeric accepts text that parseInt rejects; nation then keeps its
            // raw code.
            e.printStackTrace();
        }
        String sex = identityMsg.getSex();
        // Codes 1 and 2 become bilingual labels; any other value stays as read.
        if ("1".equals(sex))
            identityMsg.setSex("男 / M");
        else if ("2".equals(sex))
            identityMsg.setSex("女 / F");
        // born is trimmed and reformatted only at 8 or more characters; formatDate reads the first
        // eight, so 12345678 becomes 1234.56.78.
        String born = identityMsg.getBorn().trim();
        if (born.length() >= 8) {
            identityMsg.setBorn(formatDate(born));
        }
        String period = identityMsg.getPeriod().trim();
        // A trimmed period of 16 or more characters splits into two halves joined by " - ";
        // formatDate reads only the first eight characters of the second half.
        if (period.length() >= 16) {
            identityMsg.setPeriod(formatDate(period.substring(0, 8)) + " - " + formatDate(period.substring(8)));
        }
        if ("I".equals(identityMsg.getCard_type()))
            identityMsg.setApartment("公安部/Ministry of Public Security");
        return identityMsg;
    }

    /**
     * 判断字符串中是否包含全角数字
     *
     * @param s
     * @return
     */
    private static boolean isAllNumber(String s) {
        // Each helper compiles its pattern on every call. find() returns true if the character
        // class matches anywhere, which for the one-character strings the decoder passes tests
        // that single character. This one matches full-width digits U+FF10 to U+FF19.
        Pattern pattern = Pattern.compile("[\\uFF10-\\uFF19]");
        Matcher matcher = pattern.matcher(s);
        if (matcher.find())
            return true;
        else
            return false;
    }

    /**
     * 判断字符串中是否包含简体数字
     *
     * @param s
     * @return
     */
    private static boolean isSimpleNumber(String s) {
        // Matches ASCII digits 0 to 9 only.
        Pattern pattern = Pattern.compile("[\\u0030-\\u0039]");
        Matcher matcher = pattern.matcher(s);
        if (matcher.find())
            return true;
        else
            return false;
    }

    private static boolean isChinese(String s) {//判断字符串中是否包含汉字
        // Matches the CJK range U+4E00 to U+9FA5; the middle dot and full-width punctuation fall
        // outside it.
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5]");
        Matcher matcher = pattern.matcher(s);
        if (matcher.find())
            return true;
        else
            return false;
    }

    private static int countChinese(String s) {//获取字符串中汉字个数
        // Counts every match in the string rather than stopping at the first.
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5]");
        Matcher matcher = pattern.matcher(s);
        int i = 0;
        while (matcher.find())
            i++;
        return i;
    }

    private static String formatDate(String date) {
        // Needs at least 8 characters or substring throws; inserts dots after the fourth and sixth
        // characters.
        return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8);
    }

    /**
     * Matches on the text of the delegate's exception, not its type, since those exception classes
     * come from the delegate's own class loader. Checks run in order and the first substring found
     * wins. toString includes the message, so a message naming another exception can match it.
     * Only IdCardInitFailException keeps the delegate's message, and anything unmatched becomes a
     * plain CommonException.
     */
    private static void throwException(InvocationTargetException e) throws CommonException {
        if (e.getTargetException().toString().contains("IdCardInitFailException")) {
            throw new IdCardInitFailException(e.getTargetException().getMessage());
        } else if (e.getTargetException().toString().contains("DeviceNotFoundException")) {
            throw new DeviceNotFoundException();
        } else if (e.getTargetException().toString().contains("DeviceAlreadyOpenException")) {
            throw new DeviceAlreadyOpenException();
        } else if (e.getTargetException().toString().contains("TimeoutException")) {
            throw new TimeoutException();
        } else if (e.getTargetException().toString().contains("IdCardNotCheckException")) {
            throw new IdCardNotCheckException();
        } else if (e.getTargetException().toString().contains("DeviceNotOpenException")) {
            throw new DeviceNotOpenException();
        } else if (e.getTargetException().toString().contains("ImageDecodeException")) {
            throw new ImageDecodeException();
        } else if (e.getTargetException().toString().contains("IdCardNotReadSnException")) {
            throw new IdCardNotReadSnException();
        } else {
            throw new CommonException();
        }
    }

}
