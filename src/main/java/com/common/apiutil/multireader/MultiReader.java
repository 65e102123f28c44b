/*
 * Gives one card-reader API (ID cards, contact or NFC card UID, password check, data read and
 * write, wallet commands, APDU exchange, version and module update) that runs in one of two modes
 * chosen once in the constructor. If the service package is not installed, every call except
 * moduleUpdate goes to a local T2OUSBReader. Otherwise the constructor loads the service's
 * MultiReader class from that package's code and builds an instance, and each method then finds
 * the matching service method by name with reflection and invokes it. Objects whose classes live
 * in the service, such as its IdentityMsg, cannot be cast to local types, so they are copied field
 * by field with reflected getters and setters. Each failure is printed and turned into false or
 * null instead of being thrown.
 */
package com.common.apiutil.multireader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.idcard.T2OUSBReader;
import com.common.apiutil.util.SystemUtil;
import com.common.callback.IMultiReaderUpdateCallBack;
import com.common.callback.IMultiReaderUpdateCallBackHandler;
import com.common.entity.CardTypeMsg;
import com.common.entity.IdentityMsg;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Callers construct once, then call openReader before card operations and closeReader when done;
 * each method checks t2OUSBReader first to choose local or service mode.
 */
public class MultiReader {
    /**
     * In service mode this becomes the service package context, whose class loader is used to
     * resolve service-side classes; in local mode it stays the caller's context.
     */
    private Context mContext;
    /**
     * Service-side reader object that all reflective calls run on; it is static, so every
     * MultiReader object shares it and each construction in service mode replaces it.
     */
    private static Object readerInstance;
    /**
     * Service-side MultiReader class loaded through the package context; static and shared like
     * readerInstance, and null until a service-mode construction succeeds.
     */
    private static Class readerClass;
    /**
     * Non-null only in local mode; its presence is the single flag every method uses to pick the
     * local path over reflection.
     */
    private T2OUSBReader t2OUSBReader;

    /**
     * Chooses the mode and, in service mode, builds the remote reader; errors are printed, never
     * thrown, so a failed construction leaves the static reader fields as they were or null.
     */
    public MultiReader(Context context) {
        // Runs before any reflective lookup, since the rest of this class depends on reflection
        // into another package.
        SystemUtil.releaseReflectionLimit();
        mContext = context;
        // Local mode returns early, leaving readerClass and readerInstance untouched.
        if (!SystemUtil.isInstallServiceApk()) {
            t2OUSBReader = new T2OUSBReader();
            return;
        }
        try {
            // Including code makes the service package's classes loadable through this context's
            // class loader; without it the loadClass calls below would fail.
            mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            //获取MultiReader对象
            readerClass = mContext.getClassLoader().loadClass("com.common.service.multireader.MultiReader");
            //获取构造函数
            Constructor[] constructors = readerClass.getDeclaredConstructors();
            //查找单参数的构造函数
            Constructor constructor = null;
            // Stops at the first declared constructor that takes exactly one parameter, the one
            // expected to accept a Context.
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 1) {
                    break;
                }
            }
            // Passes the caller's original context, not the package context stored in mContext, to
            // the service constructor.
            readerInstance = constructor.newInstance(context);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Reached, for example, when the service class declares no constructors, since
            // constructor then stays null and newInstance throws.
            new NoClassObjectsException().printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other methods this one is not synchronized, so it can run while another thread
     * holds the lock in a card operation.
     */
    public boolean openReader(Context context) {
        if (t2OUSBReader != null)
            return t2OUSBReader.openReader(context);
        try {
            // The service result is unboxed to boolean; a null return would throw
            // NullPointerException, which the catch below turns into false.
            return (Boolean) readerClass.getMethod("openReader", Context.class).invoke(readerInstance, context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // NullPointerException here means readerClass or readerInstance is null, as after a
            // failed service-mode construction, because getMethod on a null class or invoke with a
            // null target throws it.
            new NoClassObjectsException().printStackTrace();
        }
        // Any reflective failure ends up here, so false cannot tell a reader that refused to open
        // from a missing service.
        return false;
    }

    /**
     * Returns nothing, so a failed close is only visible in the printed stack trace.
     */
    public synchronized void closeReader() {
        if (t2OUSBReader != null) {
            t2OUSBReader.closeReader();
            return;
        }
        try {
            readerClass.getMethod("closeReader").invoke(readerInstance);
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
     * Returns true only when the selected backend reports a card present; false also covers every
     * reflective failure.
     */
    public synchronized boolean findIDCard() {
        if (t2OUSBReader != null) {
            return t2OUSBReader.findIDCard();
        }
        try {
            // The method is looked up by name on every call rather than cached, so renaming it in
            // the service breaks this call with NoSuchMethodException.
            return (Boolean) readerClass.getMethod("findIDCard").invoke(readerInstance);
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
     * Same dispatch as findIDCard; selection is expected to follow a successful find before
     * reading.
     */
    public synchronized boolean selectIDCard() {
        if (t2OUSBReader != null) {
            return t2OUSBReader.selectIDCard();
        }
        try {
            return (Boolean) readerClass.getMethod("selectIDCard").invoke(readerInstance);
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
     * Returns the raw card bytes from the backend, or null when the service call fails.
     */
    public synchronized byte[] readIDCard() {
        if (t2OUSBReader != null) {
            return t2OUSBReader.readIDCard();
        }
        try {
            return (byte[]) readerClass.getMethod("readIDCard").invoke(readerInstance);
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
     * Reads an ID card and returns it as a local IdentityMsg; in service mode the service's own
     * IdentityMsg is copied over getter by getter, and null is returned on any failure.
     */
    public synchronized IdentityMsg checkIDCard(boolean type) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.checkIDCard(type);
        }
        try {
            // Created before the service call so the copy below can fill it directly.
            IdentityMsg result = new IdentityMsg();
            //获取checkIDCard方法
            Method method = readerClass.getMethod("checkIDCard", boolean.class);
            // Makes the reflected method callable even if access checks would otherwise refuse it.
            method.setAccessible(true);
            // Result is an instance of the service's IdentityMsg class, so it can only be read
            // through reflection, not cast.
            Object readIDCard = method.invoke(readerInstance, type);
            //获取IdentityMsg对象
            Class identityMsg = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.IdentityMsg");
            Method getName = identityMsg.getMethod("getName");
            Method getSex = identityMsg.getMethod("getSex");
            Method getNation = identityMsg.getMethod("getNation");
            Method getBorn = identityMsg.getMethod("getBorn");
            Method getAddress = identityMsg.getMethod("getAddress");
            Method getApartment = identityMsg.getMethod("getApartment");
            Method getPeriod = identityMsg.getMethod("getPeriod");
            Method getNo = identityMsg.getMethod("getNo");
            Method getHead_photo= identityMsg.getMethod("getHead_photo");
            Method getCountry = identityMsg.getMethod("getCountry");
            Method getCn_name = identityMsg.getMethod("getCn_name");
            Method getIdcard_version = identityMsg.getMethod("getIdcard_version");
            Method getCard_type = identityMsg.getMethod("getCard_type");
            Method getReserve = identityMsg.getMethod("getReserve");
            Method getPassNum = identityMsg.getMethod("getPassNum");
            Method getIssuesNum = identityMsg.getMethod("getIssuesNum");
            Method getCardSignal = identityMsg.getMethod("getCardSignal");

            // If the service returned null, the first getter invoke throws NullPointerException,
            // and the method returns null instead of a half-filled message.
            result.setName((String) getName.invoke(readIDCard));
            result.setSex((String) getSex.invoke(readIDCard));
            result.setNation((String) getNation.invoke(readIDCard));
            result.setBorn((String) getBorn.invoke(readIDCard));
            result.setAddress((String) getAddress.invoke(readIDCard));
            result.setApartment((String) getApartment.invoke(readIDCard));
            result.setPeriod((String) getPeriod.invoke(readIDCard));
            result.setNo((String) getNo.invoke(readIDCard));
            result.setHead_photo((byte[]) getHead_photo.invoke(readIDCard));
            result.setCountry((String) getCountry.invoke(readIDCard));
            result.setCn_name((String) getCn_name.invoke(readIDCard));
            result.setIdcard_version((String) getIdcard_version.invoke(readIDCard));
            result.setCard_type((String) getCard_type.invoke(readIDCard));
            result.setReserve((String) getReserve.invoke(readIDCard));
            result.setPassNum((String) getPassNum.invoke(readIDCard));
            result.setIssuesNum((String) getIssuesNum.invoke(readIDCard));
            result.setCardSignal((String) getCardSignal.invoke(readIDCard));
            // The result holds only the seventeen fields copied above; any other field of the
            // service object is dropped.
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Also covers a null card result from the service, as noted above.
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts the caller's local IdentityMsg into a service-side one and asks the service for the
     * image bytes; returns null on any failure.
     */
    public synchronized byte[] getIDImage(IdentityMsg pIdentityMsg) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.getIDImage(pIdentityMsg);
        }
        try {
            //获取IdentityMsg对象
            Class identityMsg = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.IdentityMsg");
            //获取getIDImage方法
            Method method = readerClass.getMethod("getIDImage", identityMsg);
            // Requires the service IdentityMsg to have an accessible no-argument constructor,
            // otherwise InstantiationException or IllegalAccessException is caught and null
            // returned.
            Object serviceMsg = identityMsg.newInstance();
            //获取set方法
            Method setName = identityMsg.getMethod("setName", String.class);
            Method setSex = identityMsg.getMethod("setSex", String.class);
            Method setNation = identityMsg.getMethod("setNation", String.class);
            Method setBorn = identityMsg.getMethod("setBorn", String.class);
            Method setAddress = identityMsg.getMethod("setAddress", String.class);
            Method setApartment = identityMsg.getMethod("setApartment", String.class);
            Method setPeriod = identityMsg.getMethod("setPeriod", String.class);
            Method setNo = identityMsg.getMethod("setNo", String.class);
            Method setHead_photo = identityMsg.getMethod("setHead_photo", byte[].class);
            Method setCountry = identityMsg.getMethod("setCountry", String.class);
            Method setCn_name = identityMsg.getMethod("setCn_name", String.class);
            Method setIdcard_version = identityMsg.getMethod("setIdcard_version", String.class);
            Method setCard_type = identityMsg.getMethod("setCard_type", String.class);
            Method setReserve = identityMsg.getMethod("setReserve", String.class);
            Method setPassNum = identityMsg.getMethod("setPassNum", String.class);
            Method setIssuesNum = identityMsg.getMethod("setIssuesNum", String.class);
            Method setCardSignal = identityMsg.getMethod("setCardSignal", String.class);
            //写入值
            setName.invoke(serviceMsg,pIdentityMsg.getName());
            // A null pIdentityMsg makes the getter calls throw NullPointerException, which ends in
            // a null return.
            setSex.invoke(serviceMsg,pIdentityMsg.getSex());
            setNation.invoke(serviceMsg,pIdentityMsg.getNation());
            setBorn.invoke(serviceMsg,pIdentityMsg.getBorn());
            setAddress.invoke(serviceMsg,pIdentityMsg.getAddress());
            setApartment.invoke(serviceMsg,pIdentityMsg.getApartment());
            setPeriod.invoke(serviceMsg,pIdentityMsg.getPeriod());
            setNo.invoke(serviceMsg,pIdentityMsg.getNo());
            setHead_photo.invoke(serviceMsg,pIdentityMsg.getHead_photo());
            setCountry.invoke(serviceMsg,pIdentityMsg.getCountry());
            setCn_name.invoke(serviceMsg,pIdentityMsg.getCn_name());
            setIdcard_version.invoke(serviceMsg,pIdentityMsg.getIdcard_version());
            setCard_type.invoke(serviceMsg,pIdentityMsg.getCard_type());
            setReserve.invoke(serviceMsg,pIdentityMsg.getReserve());
            setPassNum.invoke(serviceMsg,pIdentityMsg.getPassNum());
            setIssuesNum.invoke(serviceMsg,pIdentityMsg.getIssuesNum());
            setCardSignal.invoke(serviceMsg,pIdentityMsg.getCardSignal());
            // Only the service-side copy, not the caller's object, is passed to the service, so
            // nothing the service changes on it reaches pIdentityMsg.
            return (byte[]) method.invoke(readerInstance, serviceMsg);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Covers a null pIdentityMsg as well as a missing service reader.
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns encoded image bytes, such as those from getIDImage, into a Bitmap; null on failure.
     */
    public synchronized Bitmap decodeIDImage(byte[] wltBuf) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.decodeIDImage(wltBuf);
        }
        try {
            return (Bitmap) readerClass.getMethod("decodeIDImage", byte[].class).invoke(readerInstance, wltBuf);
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
     * Same conversion as getIDImage, but the service's getIDFinger is invoked on the copied
     * message to get fingerprint data.
     */
    public synchronized byte[] getIDFinger(IdentityMsg pIdentityMsg) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.getIDFinger(pIdentityMsg);
        }
        try {
            //获取IdentityMsg对象
            Class identityMsg = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.IdentityMsg");
            //获取getIDFinger方法
            Method method = readerClass.getMethod("getIDFinger", identityMsg);
            // Each call builds a fresh service-side message, so nothing is kept between calls.
            Object serviceMsg = identityMsg.newInstance();
            //获取set方法
            Method setName = identityMsg.getMethod("setName", String.class);
            Method setSex = identityMsg.getMethod("setSex", String.class);
            Method setNation = identityMsg.getMethod("setNation", String.class);
            Method setBorn = identityMsg.getMethod("setBorn", String.class);
            Method setAddress = identityMsg.getMethod("setAddress", String.class);
            Method setApartment = identityMsg.getMethod("setApartment", String.class);
            Method setPeriod = identityMsg.getMethod("setPeriod", String.class);
            Method setNo = identityMsg.getMethod("setNo", String.class);
            Method setHead_photo = identityMsg.getMethod("setHead_photo", byte[].class);
            Method setCountry = identityMsg.getMethod("setCountry", String.class);
            Method setCn_name = identityMsg.getMethod("setCn_name", String.class);
            Method setIdcard_version = identityMsg.getMethod("setIdcard_version", String.class);
            Method setCard_type = identityMsg.getMethod("setCard_type", String.class);
            Method setReserve = identityMsg.getMethod("setReserve", String.class);
            Method setPassNum = identityMsg.getMethod("setPassNum", String.class);
            Method setIssuesNum = identityMsg.getMethod("setIssuesNum", String.class);
            Method setCardSignal = identityMsg.getMethod("setCardSignal", String.class);
            //写入值
            setName.invoke(serviceMsg,pIdentityMsg.getName());
            setSex.invoke(serviceMsg,pIdentityMsg.getSex());
            setNation.invoke(serviceMsg,pIdentityMsg.getNation());
            setBorn.invoke(serviceMsg,pIdentityMsg.getBorn());
            setAddress.invoke(serviceMsg,pIdentityMsg.getAddress());
            setApartment.invoke(serviceMsg,pIdentityMsg.getApartment());
            setPeriod.invoke(serviceMsg,pIdentityMsg.getPeriod());
            setNo.invoke(serviceMsg,pIdentityMsg.getNo());
            setHead_photo.invoke(serviceMsg,pIdentityMsg.getHead_photo());
            setCountry.invoke(serviceMsg,pIdentityMsg.getCountry());
            setCn_name.invoke(serviceMsg,pIdentityMsg.getCn_name());
            setIdcard_version.invoke(serviceMsg,pIdentityMsg.getIdcard_version());
            setCard_type.invoke(serviceMsg,pIdentityMsg.getCard_type());
            setReserve.invoke(serviceMsg,pIdentityMsg.getReserve());
            setPassNum.invoke(serviceMsg,pIdentityMsg.getPassNum());
            setIssuesNum.invoke(serviceMsg,pIdentityMsg.getIssuesNum());
            setCardSignal.invoke(serviceMsg,pIdentityMsg.getCardSignal());
            // The seventeen setters above mirror the getters used in checkIDCard, so a field added
            // on one side must be added in all three copy blocks.
            return (byte[]) method.invoke(readerInstance, serviceMsg);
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
     * Sends one APDU command and returns the response bytes, or null if the backend or reflection
     * fails.
     */
    public synchronized byte[] sendAPDU(byte[] apduCmd) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.sendAPDU(apduCmd);
        }
        try {
            return (byte[]) readerClass.getMethod("sendAPDU", byte[].class).invoke(readerInstance, apduCmd);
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
     * Returns a CardTypeMsg filled from the backend, or null when the service call fails or
     * returns null.
     */
    public synchronized CardTypeMsg readUIDType(boolean isNFC) {
        // Created before the mode check, so local mode always returns an object even if the UID
        // read yields null.
        CardTypeMsg msg = new CardTypeMsg();
        if (t2OUSBReader != null) {
            // Local mode reads only a type A UID and leaves the card type unset.
            msg.setCardUID(t2OUSBReader.readUIDTypeA());
            return msg;
        }
        try {
            // The service returns a string array in which index 0 is the UID and index 1 is the
            // card type, e.g. {uid, type} maps to setCardUID(uid) and setCardType(type).
            String[] result = (String[]) readerClass.getMethod("readUIDType", boolean.class).invoke(readerInstance, isNFC);
            if (result != null) {
                msg.setCardType(result[1]);
                msg.setCardUID(result[0]);
                return msg;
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
        // Reached both after a caught exception and when the service returns a null array.
        return null;
    }

    /**
     * Checks a key against a card identified by UID; in service mode blockAddr selects the block,
     * while local mode ignores it.
     */
    public synchronized boolean passwordCheckType(int blockAddr, String key, String UID) {
        if (t2OUSBReader != null) {
            // Local mode uses the type A check, taking only key and UID.
            return t2OUSBReader.passwordCheckTypeA(key, UID);
        }
        try {
            // Casting to boolean unboxes the result, so a null from the service throws
            // NullPointerException, caught below as false.
            return (boolean) readerClass.getMethod("passwordCheckType", int.class, String.class, String.class).invoke(readerInstance, blockAddr, key, UID);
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
     * Reads card data as a string; null means no data or a failed call.
     */
    public synchronized String readDataType() {
        if (t2OUSBReader != null) {
            return t2OUSBReader.readDataTYPEA();
        }
        try {
            return (String) readerClass.getMethod("readDataType").invoke(readerInstance);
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
     * Writes pData to the card and returns the backend's success flag, or false on failure.
     */
    public synchronized boolean writeDataType(String pData) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.writeDataTypeA(pData);
        }
        try {
            return (boolean) readerClass.getMethod("writeDataType", String.class).invoke(readerInstance, pData);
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
     * Passes the wallet id and command data unchanged to the backend; false on failure.
     */
    public synchronized boolean addSubCommand(int eburseid, String commanddata) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.addSubCommand(eburseid, commanddata);
        }
        try {
            return (boolean) readerClass.getMethod("addSubCommand", int.class, String.class).invoke(readerInstance, eburseid, commanddata);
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
     * Returns the backend's wallet read result as a string, or null on failure.
     */
    public synchronized String readWalletCommand() {
        if (t2OUSBReader != null) {
            return t2OUSBReader.readWalletCommand();
        }
        try {
            return (String) readerClass.getMethod("readWalletCommand").invoke(readerInstance);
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
     * Sends a wallet write command string and returns whether the backend reported success.
     */
    public synchronized boolean writeWalletCommand(String pCmd) {
        if (t2OUSBReader != null) {
            return t2OUSBReader.writeWalletCommand(pCmd);
        }
        try {
            return (boolean) readerClass.getMethod("writeWalletCommand", String.class).invoke(readerInstance, pCmd);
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
     * Returns the reader's serial string; the name differs per backend.
     */
    public synchronized String getIDSN() {
        if (t2OUSBReader != null) {
            // Local mode maps this request onto getIDSam.
            return t2OUSBReader.getIDSam();
        }
        try {
            return (String) readerClass.getMethod("getIDSN").invoke(readerInstance);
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
     * Returns the backend's version string, or null when it cannot be obtained.
     */
    public synchronized String getVersion() {
        if (t2OUSBReader != null) {
            return t2OUSBReader.getVersion();
        }
        try {
            return (String) readerClass.getMethod("getVersion").invoke(readerInstance);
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
     * Returns the backend's physical address bytes for the ID reader, or null on failure.
     */
    public synchronized byte[] getIDPhyAddr() {
        if (t2OUSBReader != null) {
            return t2OUSBReader.getIDPhyAddr();
        }
        try {
            return (byte[]) readerClass.getMethod("getIDPhyAddr").invoke(readerInstance);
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
     * Both backends expose this as changePassword, so the public name and the invoked name differ.
     */
    public synchronized boolean setSecretKey(String extra) {
        if (t2OUSBReader != null) {
            // The extra string is passed unchanged as the new password.
            return t2OUSBReader.changePassword(extra);
        }
        try {
            return (boolean) readerClass.getMethod("changePassword", String.class).invoke(readerInstance, extra);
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
     * Starts a module update in the service and forwards its callbacks to ureaderCallback; there
     * is no local-mode branch, so this always takes the reflective path.
     */
    public synchronized void moduleUpdate(IMultiReaderUpdateCallBack ureaderCallback) {
        //获取moduleUpdate中的参数类型
        try {
            // The callback interface is loaded from the service class loader because the service
            // method's parameter type must match it exactly.
            Class T2OReaderCallBack = mContext.getClassLoader().loadClass("com.telpo.tps550.api.idcard.T2OReaderCallBack");
            Method method = readerClass.getMethod("moduleUpdate", T2OReaderCallBack);
            //利用动态代理创建一个T2OReaderCallBack
            IMultiReaderUpdateCallBackHandler handler = new IMultiReaderUpdateCallBackHandler(ureaderCallback);
            // The proxy implements the service's callback interface, so the service can call it
            // even though no local class implements that interface.
            Object subject = Proxy.newProxyInstance(mContext.getClassLoader(), new Class[]{T2OReaderCallBack}, handler);
            // Progress and results arrive only through the handler; this method returns nothing
            // itself.
            method.invoke(readerInstance, subject);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Reached when readerClass or readerInstance is null, for example in local mode or
            // after a failed construction, so the update is not started and no callback is made.
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
