/*
 * Forwards printer operations, by reflection, to a printer implementation class loaded at runtime
 * from another installed package's code. init must run first. It builds a package context for the
 * service package, loads the implementation class through that context's class loader and creates
 * one instance, keeping both in the static fields clazz and owner. Each other method looks up a
 * public method on clazz by name and exact parameter types, invokes it on owner and casts any
 * result back. Errors raised inside the implementation arrive as InvocationTargetException, and
 * throwException turns them into this library's exception types.
 */
package com.common.apiutil.printer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.common.apiutil.CommonException;
import com.common.apiutil.DeviceAlreadyOpenException;
import com.common.apiutil.DeviceNotFoundException;
import com.common.apiutil.DeviceNotOpenException;
import com.common.apiutil.InternalErrorException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.NotSupportYetException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({"unused", "rawtypes"})
public class ThermalPrinter {
	private static final String TAG = "ThermalPrinter";

	public static boolean errorStop = false;

	// Instance of the implementation class, created by init and used as the receiver of every
	// reflective call. It stays null until init succeeds. Invoking an instance method on a null
	// receiver makes Method.invoke throw NullPointerException, which the wrappers report as
	// NoClassObjectsException.
	private static Object owner;
	// Implementation class loaded by init, on which every wrapper looks up its target. If anything
	// runs before init, getMethod is called on null and the resulting NullPointerException lands
	// in each wrapper's last catch block.
	private static Class clazz;

	// Integer status codes running from 0 to 6 with no gaps. The last two are declared out of
	// numeric order: BOX_OPEN is 5 and CUT_WRONG is 6.
	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_PAPER = 1;
	public static final int STATUS_OVER_HEAT = 2;
	public static final int STATUS_OVER_FLOW = 3;
	public static final int STATUS_UNKNOWN = 4;
	public static final int STATUS_CUT_WRONG = 6;
	public static final int STATUS_BOX_OPEN = 5;
	public static final int ALGIN_LEFT = 0;
	public static final int ALGIN_MIDDLE = 1;
	public static final int ALGIN_RIGHT = 2;
	public static final int DIRECTION_FORWORD = 0;
	public static final int DIRECTION_BACK = 1;
	public static final int WALK_DOTLINE = 0;
	public static final int WALK_LINE = 1;
	public static final String ENGLISH = "ASCII";
	public static final String CHINESE = "gb2312";
	public static final String THAILAND = "UTF-16BE_Thailand";
	public static final String KOREAN = "KSC5601";
	public static final String JAPANESE = "Shift-JIS";
	public static final String RUSSIAN = "UTF-16BE_RUSSIAN";
	public static final String FRENCH = "UTF-16BE_FRENCH";
	public static final String PERSIAN = "UTF-16BE_PERSIAN";
	public static final String LAOS = "LAOS";
	public static final String CAMBODIA = "UTF-16BE_Cambodia";

	// These widths are not final, so any caller can reassign them at runtime.
	public static int PAPER_58mm = 384;    //default for 58mm print paper
	public static int PAPER_80mm = 576;	   //default for 80mm print paper

	public static boolean xon = true;

	// Barcode type codes run consecutively from 0x41 to 0x49. No method in this class takes a
	// barcode type, since addBarcode forwards only a string.
	public static final int BARCODE_TYPE_UPCA = 0x41; /**< UPC-A */
	public static final int BARCODE_TYPE_UPCE = 0x42; /**< UPC-E */
	public static final int BARCODE_TYPE_EAN13 = 0x43; /**< EAN13 */
	public static final int BARCODE_TYPE_EAN8 = 0x44; /**< EAN8 */
	public static final int BARCODE_TYPE_CODE39 = 0x45; /**< CODE39 */
	public static final int BARCODE_TYPE_ITF = 0x46; /**< ITF */
	public static final int BARCODE_TYPE_CODABAR = 0x47; /**< Codeabar */
	public static final int BARCODE_TYPE_CODE93 = 0x48; /**< code93 */
	public static final int BARCODE_TYPE_CODE128 = 0x49; /**< code128 */

	// Must run before any other method here. Every failure is caught and only printed, so a failed
	// init returns normally and the problem surfaces on the next call as NoClassObjectsException.
	// Calling init again replaces both clazz and owner.
	public static void init(Context context){
		// Runs before the package context is built and before any reflective lookup, so whatever
		// SystemUtil changes is already in place for them.
		SystemUtil.releaseReflectionLimit();
		try {
			// the printer implementation is loaded from the service package's code
			Context serviceContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE
					| Context.CONTEXT_IGNORE_SECURITY);

			// This class loader comes from the other package's context, so it resolves classes
			// from that package's code rather than this app's. That is why the context is
			// requested with the include-code flag.
			ClassLoader classLoader = serviceContext.getClassLoader();

			// clazz is assigned before the instance is created. If construction fails, clazz is
			// already set while owner keeps its previous value, which is null on a first call.
			clazz = classLoader.loadClass("com.telpo.tps550.api.printer.ThermalPrinter");
			// Needs an accessible no-argument constructor; otherwise IllegalAccessException or
			// InstantiationException is raised, and both are only printed below.
			owner = clazz.newInstance();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch( NullPointerException e) {
			new NoClassObjectsException().printStackTrace();
		}
	}

	// Sets the pattern most wrappers below repeat. IllegalAccessException and
	// NoSuchMethodException mean no matching public method could be called, and both become
	// InternalErrorException. InvocationTargetException goes to throwException.
	// NullPointerException means init left clazz or owner unset. Being static synchronized, these
	// wrappers share the lock on ThermalPrinter.class, so only one synchronized call runs at a
	// time across threads.
	public synchronized static void start() throws CommonException {
		try {
			// getMethod matches only public methods with exactly the given parameter types, so an
			// empty list selects the no-argument start rather than any other overload. The lookup
			// is repeated on every call and is never cached.
			Method method = clazz.getMethod("start");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			// throwException throws for every error except NotEnoughBuffer; in that case this
			// method returns as though start succeeded.
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}catch ( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The parameter type boolean.class matches only a primitive boolean parameter in the
	// implementation, and invoke unboxes the autoboxed argument before the call.
	public synchronized static void start( boolean has80mmPrinter) throws CommonException {
		try {
			Method method = clazz.getMethod("start", boolean.class);
			method.invoke(owner, has80mmPrinter);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The context is handed to the implementation unchanged; this class never reads it.
	public synchronized static void start(Context context) throws CommonException {
		try {
			Method method = clazz.getMethod("start", Context.class);
			method.invoke(owner, context);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The parameter order must be Context then boolean to match the implementation's signature,
	// since getMethod compares types position by position.
	public synchronized static void start(Context context, boolean has80mmPrinter) throws CommonException {
		try {
			Method method = clazz.getMethod("start", Context.class, boolean.class);
			method.invoke(owner, context, has80mmPrinter);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// Takes no arguments; any power-state handling lives entirely in owner, and this class tracks
	// no power state of its own.
	public synchronized static void printerPowerOn() throws CommonException {
		try {
			Method method = clazz.getMethod("printerPowerOn");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void reset() throws CommonException {
		try {
			Method method = clazz.getMethod("reset");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void clearSerialSY581() throws CommonException {
		try {
			Method method = clazz.getMethod("clearSerialSY581");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The distance is forwarded without a range check. Any limit is enforced by the implementation
	// and comes back through throwException; for example, an InvalidParameter error becomes
	// IllegalArgumentException.
	public synchronized static void walkPaper(int distance) throws CommonException {
		try {
			Method method = clazz.getMethod("walkPaper", int.class);
			method.invoke(owner,distance);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// Resolved by its own distinct name, so it never collides with walkPaper even though both take
	// a single int.
	public synchronized static void walkPaper681(int distance) throws CommonException {
		try {
			Method method = clazz.getMethod("walkPaper681", int.class);
			method.invoke(owner,distance);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}
	
	// stop(), stop(boolean) and stop(Context) declare no checked exception. They only print every
	// failure, including errors raised by the implementation, so they can run from cleanup code
	// even when init never succeeded.
	public synchronized static void stop() {
		try {
			Method method = clazz.getMethod("stop");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Implementation errors are printed here, not mapped, so a failed stop is invisible to
			// the caller.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch( NullPointerException e) {
			// Only the stack trace of a fresh NoClassObjectsException is printed; nothing is
			// thrown.
			new NoClassObjectsException().printStackTrace();
		}
	}

	public synchronized static void stop(boolean restore) {
		try {
			Method method = clazz.getMethod("stop", boolean.class);
			method.invoke(owner,restore);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch( NullPointerException e) {
			new NoClassObjectsException().printStackTrace();
		}
	}

	public synchronized static void stop(Context context) {
		try {
			Method method = clazz.getMethod("stop", Context.class);
			method.invoke(owner,context);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch( NullPointerException e) {
			new NoClassObjectsException().printStackTrace();
		}
	}

	// Unlike the other three stop overloads, this one maps failures and throws them, the same way
	// start does.
	public synchronized static void stop(Context context,boolean restore) throws CommonException{
		try {
			Method method = clazz.getMethod("stop", Context.class,boolean.class);
			method.invoke(owner,context,restore);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void printerPowerOff() throws CommonException {
		try {
			Method method = clazz.getMethod("printerPowerOff");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// Returns the implementation's status as an int, unboxed from the Integer that invoke returns.
	public synchronized static int checkStatus() throws CommonException {
		try {
			Method method = clazz.getMethod("checkStatus");
			return (Integer)method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
        } catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
		// Reached only when throwException returns, which happens only for a NotEnoughBuffer
		// error. The caller then gets -1, which lies outside the status codes 0 to 6.
		return -1;
	}

	// Both factors are forwarded in the order width then height, matching the int,int lookup.
	public synchronized static void enlargeFontSize(int widthTimes, int heightTimes) throws CommonException {
		try {
			Method method = clazz.getMethod("enlargeFontSize", int.class, int.class);
			method.invoke(owner,widthTimes, heightTimes);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void setFontSize(int fontSize) throws CommonException {
		try {
			Method method = clazz.getMethod("setFontSize", int.class);
			method.invoke(owner,fontSize);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}


	// The value is forwarded unchanged; any range rule belongs to the implementation and returns
	// through throwException.
	public synchronized static void setTem(int value) throws CommonException {
		try {
			Method method = clazz.getMethod("setTem", int.class);
			method.invoke(owner,value);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void setHighlight(boolean highlight) throws CommonException {
		try {
			Method method = clazz.getMethod("setHighlight", boolean.class);
			method.invoke(owner,highlight);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The gray level is passed straight through; nothing here clamps or stores it.
	public synchronized static void setGray(int gray) throws CommonException {
		try {
			Method method = clazz.getMethod("setGray", int.class);
			method.invoke(owner,gray);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}
	
	// The spelling setAlgin must match the implementation's method name exactly, because the
	// lookup is by string. The ALGIN_ constants above share this spelling and hold 0, 1 and 2.
	public synchronized static void setAlgin(int align) throws CommonException {
		try {
			Method method = clazz.getMethod("setAlgin", int.class);
			method.invoke(owner,align);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// addString, clearString and printString() are each a single forwarded call. This class keeps
	// no text of its own, so any buffer between these calls lives inside owner.
	public synchronized static void addString(String str) throws CommonException {
		try {
			Method method = clazz.getMethod("addString", String.class);
			method.invoke(owner,str);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The barcode content goes through as a plain string, with no type code attached here.
	public synchronized static void addBarcode(String str) throws CommonException {
		try {
			Method method = clazz.getMethod("addBarcode", String.class);
			method.invoke(owner,str);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}
	
	public synchronized static void clearString() throws CommonException {
		try {
			Method method = clazz.getMethod("clearString");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	
	// The no-argument overload. It is kept apart from printString(String) because getMethod
	// matches an empty parameter list.
	public synchronized static void printString() throws CommonException {

			try {
				Method method = clazz.getMethod("printString");
				method.invoke(owner);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e) {
				throwException(e);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			} catch( NullPointerException e) {
				throw new NoClassObjectsException();
			}

	}
	
	public synchronized static void printString(String str) throws CommonException {
		try {
			Method method = clazz.getMethod("printString", String.class);
			method.invoke(owner,str);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// A separate implementation method picked by name; this class does no text handling of its own
	// for it.
	public synchronized static void printStringPersian() throws CommonException {
		try {
			Method method = clazz.getMethod("printStringPersian");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The three ints are forwarded in the order state, space, value; swapping arguments would not
	// be caught, since all three share a type.
	public synchronized static void printStringAndWalk(int state, int space, int value) throws CommonException {
		try {
			Method method = clazz.getMethod("printStringAndWalk", int.class, int.class, int.class);
			method.invoke(owner, state, space, value);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void setLineSpace(int space) throws CommonException {
		try {
			Method method = clazz.getMethod("setLineSpace", int.class);
			method.invoke(owner,space);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}


	public synchronized static void setLeftIndent(int left) throws CommonException {
		try {
			Method method = clazz.getMethod("setLeftIndent", int.class);
			method.invoke(owner,left);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The left spacing and the bitmap are forwarded in that order. The Bitmap.class lookup
	// requires the implementation to declare exactly that parameter type.
	public synchronized static void printLogo581Left(int leftSpace, Bitmap mBitmap) throws CommonException {
		try {
			Method method = clazz.getMethod("printLogo581Left", int.class, Bitmap.class);
			method.invoke(owner,leftSpace, mBitmap);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// Returns the bitmap built by the implementation, cast from the Object that invoke returns.
	public synchronized static Bitmap toGrayscale(Bitmap bmpOriginal)  throws CommonException{
		try {
			Method method = clazz.getMethod("toGrayscale", Bitmap.class);
			return (Bitmap)method.invoke(owner,bmpOriginal);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
        // Reached only after a NotEnoughBuffer error, so callers must allow for a null bitmap.
        return null;
	}

    // The three printLogo overloads are told apart only by parameter types: (int, int, char[]),
    // (Bitmap) and (Bitmap, int). A change to any signature must match the implementation exactly.
    public synchronized static void printLogo(int start,int line,char[] data)  throws CommonException{
        try {
            Method method = clazz.getMethod("printLogo", int.class, int.class, char[].class);
            method.invoke(owner,start,line,data);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch( NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

    public synchronized static void printLogo(Bitmap mBitmap)throws CommonException {
        try {
            Method method = clazz.getMethod("printLogo", Bitmap.class);
            method.invoke(owner,mBitmap);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch( NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

    // Returns the implementation's version string. The Object result is cast to String, so a
    // result of any other type throws ClassCastException, which no catch block here handles.
    public synchronized static String getVersion()throws CommonException {
        try {
            Method method = clazz.getMethod("getVersion");
            return (String)method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch( NullPointerException e) {
            throw new NoClassObjectsException();
        }
        // Reached only after a NotEnoughBuffer error, so the version may then be null.
        return null;
    }

	public synchronized static void printLogo(Bitmap mBitmap, int type) throws CommonException{
		try {
			Method method = clazz.getMethod("printLogo", Bitmap.class, int.class);
			method.invoke(owner, mBitmap, type);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// Both ints are forwarded as type then means, matching the int,int lookup.
	public synchronized static void searchMark(int type, int means) throws CommonException{
		try {
			Method method = clazz.getMethod("searchMark", int.class, int.class);
			method.invoke(owner, type, means);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void paperCut() throws CommonException{
		try {
			Method method = clazz.getMethod("paperCut");
			method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

    // Maps to a different implementation method from paperCut, chosen by name alone.
    public synchronized static void paperCutAll() throws CommonException{
        try {
            Method method = clazz.getMethod("paperCutAll");
            method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            throwException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch( NullPointerException e) {
            throw new NoClassObjectsException();
        }
    }

	// Looks up the String overload; the byte[] overload below is a separate implementation method.
	public synchronized static void sendCommand(String command) throws CommonException{
		try {
			Method method = clazz.getMethod("sendCommand", String.class);
			method.invoke(owner,command);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// The length travels alongside the array, so the implementation decides how many bytes to use.
	// Nothing here checks len against the array's length.
	public synchronized static void sendCommand(byte[] command, int len) throws CommonException{
		try {
			Method method = clazz.getMethod("sendCommand", byte[].class, int.class);
			method.invoke(owner,command, len);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	public synchronized static void setBold(boolean mode) throws CommonException{
		try {
			Method method = clazz.getMethod("setBold", boolean.class);
			method.invoke(owner,mode);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// Calls the implementation's setHas80mmUsbPrinter with false. Like the stop overloads, it only
	// prints failures and never throws.
	public synchronized static void init80mmSerialPrinter(){
		try {
			Method method = clazz.getMethod("setHas80mmUsbPrinter", boolean.class);
			method.invoke(owner, false);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch( NullPointerException e) {
			// Prints the NullPointerException's own trace, not a NoClassObjectsException.
			e.printStackTrace();
		}
	}

	// Returns the implementation's boolean result. Every failure is printed and reported as false,
	// so false does not tell "not initialised" apart from "initialisation failed".
	public synchronized static boolean init80mmUsbPrinter(Context context) {
		try {
			Method method = clazz.getMethod("init80mmUsbPrinter", Context.class);
			return (Boolean)method.invoke(owner, context);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch ( NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}

	// Not synchronized, so it does not take the class lock the other setters share. Only
	// implementation errors and a missing class or instance are thrown; IllegalAccessException and
	// NoSuchMethodException are printed and the call returns normally.
	public static void setInverse(boolean flag) throws CommonException {
		try{
			Method method = clazz.getMethod("setInverse", boolean.class);
			method.invoke(owner,flag);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			throwException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch( NullPointerException e) {
			throw new NoClassObjectsException();
		}
	}

	// Not synchronized and throws nothing: a missing method, a failed init and any implementation
	// error are all only printed. The width is forwarded unchanged.
	public static void setPaperWidth(int width) {
		try{
			Method method = clazz.getMethod("setPaperWidth", int.class);
			method.invoke(owner, width);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch ( NullPointerException e) {
			e.printStackTrace();
		}
	}

	// Returns -1 for any failure, so -1 means the count was unavailable. The result is cast to
	// Long, so the implementation must return a long; any other type throws ClassCastException,
	// which no catch block here handles.
	public static long getPrintCount(){
		try{
			Method method = clazz.getMethod("getPrintCount");
			return (Long)method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch ( NullPointerException e) {
			e.printStackTrace();
		}
		return -1;
	}

	// Uses the same -1 fallback and the same Long cast as getPrintCount.
	public static long getPrintTextTime(){
		try{
			Method method = clazz.getMethod("getPrintTextTime");
			return (Long)method.invoke(owner);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch ( NullPointerException e) {
			e.printStackTrace();
		}
		return -1;
	}

	// Maps an implementation exception to a local type by searching the text of the target
	// exception's toString(), which normally holds the class name and the message, so a match can
	// come from either part. The checks run in order and the first match wins. For example, text
	// containing both "Timeout" and "InternalError" yields TimeoutException, because the Timeout
	// check comes first.
	private static void throwException( InvocationTargetException e) throws CommonException {
		if (e.getTargetException().toString().contains("NoPaper"))
			throw new NoPaperException();
		if (e.getTargetException().toString().contains("OverHeat"))
			throw new OverHeatException();
		if (e.getTargetException().toString().contains("BlackBlock"))
			throw new BlackBlockNotFoundException();
		if (e.getTargetException().toString().contains("LowPower"))
			throw new LowPowerException();
		if (e.getTargetException().toString().contains("Timeout"))
			throw new TimeoutException();
		// Becomes the unchecked IllegalArgumentException rather than a CommonException subtype.
		if (e.getTargetException().toString().contains("InvalidParameter"))
			throw new IllegalArgumentException();
		if (e.getTargetException().toString().contains("DeviceNotFound"))
			throw new DeviceNotFoundException();
		if (e.getTargetException().toString().contains("DeviceNotOpen"))
			throw new DeviceNotOpenException();
		if (e.getTargetException().toString().contains("DeviceAlreadyOpen"))
			throw new DeviceAlreadyOpenException();
		// The only case that returns normally. The calling wrapper then completes, and wrappers
		// with results hand back their fallback, -1 or null.
		if (e.getTargetException().toString().contains("NotEnoughBuffer"))
			return;
		if (e.getTargetException().toString().contains("NotSupportYet"))
			throw new NotSupportYetException();
		if (e.getTargetException().toString().contains("InternalError"))
			throw new InternalErrorException();
		if (e.getTargetException().toString().contains("DeviceTransmitData"))
			throw new DeviceTransmitDataException();
		if (e.getTargetException().toString().contains("FontError"))
			throw new FontErrorException();
		// Used for any exception whose text matches none of the names above.
		throw new CommonException();
	}
}
