/*
 * Gives callers one contact card API whether the card is driven by a local ICCardReader or by a
 * reader object created from a separately installed service package. Each constructor builds the
 * local reader bound to a slot when that package is not installed, and also tries to create a
 * remote instance by reflection, keeping the loaded class in clazz and the instance in owner.
 * Every operation is synchronized and prefers the local reader when icCardReader is non-null,
 * otherwise it invokes the same-named method reflectively on owner. Failures are printed, not
 * thrown, and show up as null or -1; only transmit passes selected remote exceptions on to the
 * caller.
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
public class SmartCardReader extends CardReader {

    /**
     * Slot numbers are passed unchanged, as mSlot to the local reader or as the second constructor
     * argument to the remote one.
     */
    public final static int SLOT_ICC = 0; //card slot in device[only ICC reader]
    public final static int SLOT_PSAM1 = 1; //First PSAM card slot in device
    public final static int SLOT_PSAM2 = 2; //Second PSAM card slot in device
    public final static int SLOT_PSAM3 = 3; //Third PSAM card slot in device
    public final static int SLOT_PSAM4 = 4; //PSAM card slot in device
    public final static int SLOT_PSAM5 = 5; //PSAM card slot in device
    public final static int SLOT_PSAM6 = 6; //PSAM card slot in device
    public final static int SLOT_PSAM7 = 7; //PSAM card slot in device
    public final static int SLOT_PSAM8 = 8; //PSAM card slot in device

    /**
     * Values getProtocol is expected to report; its own failure value is -1, outside this range.
     */
    public final static int PROTOCOL_T0 = 0; //T=0 Protocol
    public final static int PROTOCOL_T1 = 1; //T=1 Protocol
    public final static int PROTOCOL_NA = 2; //Invalid Protocol

    /**
     * Slot is stored for the local path and also forwarded, boxed as an Integer, to a
     * two-parameter constructor of the remote class.
     */
    public SmartCardReader(Context context, int slot) {
        super();
        SystemUtil.releaseReflectionLimit();
        // With the service package installed icCardReader stays null, so every method below takes
        // the reflective path.
        if (!SystemUtil.isInstallServiceApk()) {
            icCardReader = new ICCardReader(context);
            mSlot = slot;
        }
        // This block runs whether or not a local reader was made; if the package or class is
        // missing the exception is printed and clazz or owner stays null, which later calls detect
        // through a caught NullPointerException.
        try {
            // CONTEXT_INCLUDE_CODE gives the package context a class loader able to load that
            // package's code, and CONTEXT_IGNORE_SECURITY lifts the restrictions that would
            // otherwise apply to doing so.
            Context packageContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            clazz = packageContext.getClassLoader().loadClass("com.telpo.tps550.api.reader.SmartCardReader");
            Constructor[] constructors = clazz.getDeclaredConstructors();
            Constructor constructor = null;
            // Stops at the first declared constructor with exactly two parameters; if none has two
            // the loop leaves the last one examined in constructor, and with no constructors at
            // all it stays null.
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 2) {
                    break;
                }
            }
            // Argument order must match the remote (Context, int) constructor; slot is autoboxed
            // and newInstance unboxes it.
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

    /**
     * This function sends an APDU to the current ICC and receives an APDU response.<BR>
     *
     * @param C_APDU - The content of the APDU to send to the card.
     * @return byte[] R_APDU - The content of the received APDU response from the card.
     * @throws InvalidParameterException If the APDU is invalid.
     * @throws NullPointerException      If the C_APDU is null.
     */
    public synchronized byte[] transmit(byte[] C_APDU) throws NullPointerException {
        // The local path sends the whole array, so a null C_APDU throws NullPointerException here,
        // while a CommonException from the reader is printed and returned as null.
        if (icCardReader != null) {
            try {
                return icCardReader.transmit(mSlot, C_APDU, C_APDU.length);
            } catch (CommonException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            // Looks up public transmit(byte[]) on the loaded class; a null clazz, or a null owner
            // when invoke runs, lands in the NullPointerException catch below.
            Method method = clazz.getMethod("transmit", new Class[]{byte[].class});
            return (byte[]) method.invoke(owner, new Object[]{C_APDU});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // An exception raised inside the remote transmit arrives wrapped; throwException
            // rethrows InvalidParameterException or NullPointerException to the caller and only
            // prints anything else, after which null is returned.
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }

        // Every reflective failure that was not rethrown ends here with null.
        return null;
    }

    /**
     * This function get protocol type.<BR>
     *
     * @return int type - The ICC card protocol type.
     */
    public synchronized int getProtocol() {
        // Reads the protocol of the slot fixed at construction; a CommonException becomes -1.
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
            // invoke returns a boxed Integer, which the cast unboxes.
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

    /**
     * Set the ICC reader mode.<BR>
     *
     * @param mode  - The ICC reader mode.
     * @param Etu   - The ICC reader Etu value.
     * @return int return - The result from the reader, -1 on failure.
     */
    public synchronized int set_mode(int mode, int Etu) {
        // Unlike transmit and getProtocol, the local call is given mode and Etu but not mSlot.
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

        // Any reflective failure above yields -1, the same value the local path uses for a
        // CommonException.
        return -1;
    }

    /**
     * This function performs Protocol and Parameter selection for the current ICC.<BR>
     *
     * @param protocol 0:T=0 protocol.1:T=1 protocol.
     * @param fi       clock frequency conversion factor.
     * @return int return - The result from the reader, -1 on failure.
     */
    public synchronized int set_pps(int protocol, int fi) {
        if (icCardReader != null) {
            // The local result is returned as is, with no catch here; only the reflective branch
            // maps failures to -1.
            return icCardReader.set_pps(protocol, fi);
        } else {
            try {
                // Looked up by the (int, int) signature, so protocol (0 for T=0, 1 for T=1) and fi
                // are passed in that order.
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
     * Decides by text: a target exception's toString starts with its class name, so
     * "java.security.InvalidParameterException: bad length" takes the first branch. The rethrown
     * exceptions are new and carry neither the message nor the cause.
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
     * SmartCardReader constructor.<BR>
     */
    @Deprecated
    public SmartCardReader(Context context) {
        // Same flow as the two-argument constructor, but the local reader is fixed to slot 0
        // (SLOT_ICC) and the remote one is built through a one-parameter constructor given only
        // the context.
        super();
        SystemUtil.releaseReflectionLimit();
        if (!SystemUtil.isInstallServiceApk()) {
            icCardReader = new ICCardReader(context);
            mSlot = 0;
        }
        try {
            Context packageContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            clazz = packageContext.getClassLoader().loadClass("com.telpo.tps550.api.reader.SmartCardReader");
            Constructor[] constructors = clazz.getDeclaredConstructors();
            Constructor constructor = null;
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                // Chooses the remote constructor taking just the Context.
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
    public SmartCardReader(Context context, int slot, int port) {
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
                // The local path sends the first length bytes of the array.
                return icCardReader.transmit(mSlot, C_APDU, length);
            } catch (CommonException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            // The remote overload transmit(byte[], int) receives length unchanged.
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
        // Always takes the reflective path, even when a local reader exists; with no remote class
        // loaded clazz is null and -1 is returned.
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
