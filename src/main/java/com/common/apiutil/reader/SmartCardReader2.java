/*
 * Wraps a contact card reader so that the same calls work through a local ICCardReader or through
 * a reader instance created reflectively from an installed service package. Constructors set up
 * the local reader with a slot only when that package is absent, then try to load the remote class
 * and build an instance of it, storing them in the inherited clazz and owner fields. Each
 * synchronized operation uses the local reader when one exists and otherwise calls the matching
 * method on owner by name and signature. Errors are printed and reported as null or -1, except
 * that transmit can rethrow InvalidParameterException or NullPointerException raised on the remote
 * side.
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
 * cpu card operation.
 */
public class SmartCardReader2 extends CardReader {
    /**
     * Passed through unchanged as mSlot locally or as the remote constructor's slot argument.
     */
    public final static int SLOT_ICC = 0; //card slot in device[only ICC reader]
    public final static int SLOT_PSAM1 = 1; //First PSAM card slot in device
    public final static int SLOT_PSAM2 = 2; //Second PSAM card slot in device
    public final static int SLOT_PSAM3 = 3; //Third PSAM card slot in device
    public final static int SLOT_PSAM4 = 4; //PSAM card slot in device

    /**
     * Possible protocol values; getProtocol returns -1 instead when the call itself fails.
     */
    public final static int PROTOCOL_T0 = 0; //T=0 Protocol
    public final static int PROTOCOL_T1 = 1; //T=1 Protocol
    public final static int PROTOCOL_NA = 2; //Invalid Protocol

    /**
     * The slot drives both paths: kept in mSlot for the local reader and handed to the remote
     * two-parameter constructor.
     */
    public SmartCardReader2(Context context, int slot) {
        super();
        SystemUtil.releaseReflectionLimit();
        // When the service package is installed no local reader is created and all calls go
        // through reflection.
        if (!SystemUtil.isInstallServiceApk()) {
            icCardReader = new ICCardReader(context);
            mSlot = slot;
        }
        // Runs in every case; a missing package or class is printed and leaves clazz or owner
        // null, which the methods catch later as a NullPointerException.
        try {
            // Including code makes getClassLoader on this context able to load the package's
            // classes.
            Context packageContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            clazz = packageContext.getClassLoader().loadClass("com.telpo.tps550.api.reader.SmartCardReader2");
            Constructor[] constructors = clazz.getDeclaredConstructors();
            Constructor constructor = null;
            // Takes the first constructor with two parameters, or the last one examined if none
            // matches.
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 2) {
                    break;
                }
            }
            // Built to fit the (Context, int) constructor, with slot autoboxed.
            Object[] objects = new Object[2];
            objects[0] = context;
            objects[1] = slot;

            owner = constructor.newInstance(objects);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }
    }

    public synchronized byte[] transmit(byte[] C_APDU) throws NullPointerException {
        // Sends all of C_APDU on the local path; a null array throws NullPointerException, and a
        // CommonException yields null.
        if (icCardReader != null) {
            try {
                return icCardReader.transmit(mSlot, C_APDU, C_APDU.length);
            } catch (CommonException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            // A null clazz or owner is caught below as NullPointerException and reported as a
            // missing class object.
            Method method = clazz.getMethod("transmit", new Class[]{byte[].class});
            return (byte[]) method.invoke(owner, new Object[]{C_APDU});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // Remote InvalidParameterException and NullPointerException reach the caller through
            // throwException; other remote errors end with null.
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }

        return null;
    }

    public synchronized int getProtocol() {
        // Protocol of the slot given at construction; -1 if the reader throws CommonException.
        if (icCardReader != null) {
            try {
                return icCardReader.getProtocol(mSlot);
            } catch (CommonException e) {
                e.printStackTrace();
                return -1;
            }
        }
        try {
            Method method = clazz.getMethod("getProtocol");
            return (int) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }

        return -1;
    }

    public synchronized int set_mode(int mode, int Etu) {
        // mSlot is not passed on this path, only mode and Etu.
        if (icCardReader != null) {
            try {
                return icCardReader.set_mode(mode, Etu);
            } catch (CommonException e) {
                e.printStackTrace();
                return -1;
            }
        }
        try {
            Method method = clazz.getMethod("set_mode", new Class[]{int.class});
            return (int) method.invoke(owner, new Object[]{mode, Etu});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }

        // Shared failure value for every reflective error in this method.
        return -1;
    }

    public synchronized int set_pps(int protocol, int fi) {
        if (icCardReader != null) {
            // Returned directly; no CommonException handling is done on this branch.
            return icCardReader.set_pps(protocol, fi);
        } else {
            try {
                // The remote method is found by the (int, int) signature, with protocol first and
                // fi second.
                Method method = clazz.getMethod("set_pps", new Class[]{int.class, int.class});
                return (int) method.invoke(owner, new Object[]{protocol, fi});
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

        return -1;
    }


    /**
     * Matches on the target's toString text, which begins with its class name, and throws a fresh
     * exception without the original message; unmatched errors are only printed.
     */
    private void throwException(InvocationTargetException e) throws InvalidParameterException, NullPointerException {
        if (e.getTargetException().toString().contains("InvalidParameterException")) {
            throw new InvalidParameterException();
        } else if (e.getTargetException().toString().contains("NullPointerException")) {
            throw new NullPointerException();
        } else {
            new CommonException().printStackTrace();
        }
    }

    /*=====================Deprecated methods===========================*/

    /**
     * SmartCardReader2 constructor.<BR>
     */
    @Deprecated
    public SmartCardReader2(Context context) {
        // Uses slot 0 for the local reader and a one-parameter remote constructor taking the
        // context.
        super();
        SystemUtil.releaseReflectionLimit();
        if (!SystemUtil.isInstallServiceApk()) {
            icCardReader = new ICCardReader(context);
            mSlot = 0;
        }
        try {
            Context packageContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            clazz = packageContext.getClassLoader().loadClass("com.telpo.tps550.api.reader.SmartCardReader2");
            Constructor[] constructors = clazz.getDeclaredConstructors();
            Constructor constructor = null;
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 1) {
                    break;
                }
            }
            Object[] objects = new Object[1];
            objects[0] = context;

            owner = constructor.newInstance(objects);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    @Deprecated
    public SmartCardReader2(Context context, int slot, int port) {
        super();
        SystemUtil.releaseReflectionLimit();
        if (!SystemUtil.isInstallServiceApk()) {
            icCardReader = new ICCardReader(context);
            mSlot = slot;
        }
        try {
            Context packageContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            clazz = packageContext.getClassLoader().loadClass("com.telpo.tps550.api.reader.SmartCardReader");
            Constructor[] constructors = clazz.getDeclaredConstructors();
            Constructor constructor = null;
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 3) {
                    break;
                }
            }
            Object[] objects = new Object[3];
            objects[0] = context;
            objects[1] = slot;
            objects[2] = port;

            owner = constructor.newInstance(objects);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }
    }


    @Deprecated
    public synchronized byte[] transmit(byte[] C_APDU, int length) throws NullPointerException {
        if (icCardReader != null) {
            try {
                // The local path sends the first length bytes of C_APDU.
                return icCardReader.transmit(mSlot, C_APDU, length);
            } catch (CommonException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            // Calls the two-argument remote transmit with length as given.
            Method method = clazz.getMethod("transmit", new Class[]{byte[].class, int.class});
            return (byte[]) method.invoke(owner, new Object[]{C_APDU, length});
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

    @Deprecated
    public synchronized int getProtocol(int type) {
        // Reflective only, even when a local reader exists; returns -1 if no remote class was
        // loaded.
        try {
            Method method = clazz.getMethod("getProtocol", new Class[]{int.class});
            return (int) method.invoke(owner, type);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }

        return -1;
    }
}
