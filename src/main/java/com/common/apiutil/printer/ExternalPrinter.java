/*
 * Exposes a printer service, fetched from the Android Context, as plain Java methods that call it
 * by reflection, so this code compiles without the manager class. Every method other than the
 * constructor repeats the same steps: load the manager class by name, fetch the service object
 * under the key "extprint", look up one method by name and exact parameter types, and invoke it
 * with the caller's arguments. The only shared state is the Context given to the constructor, and
 * nothing else is kept between calls, so each call redoes every lookup. All methods are
 * synchronized on the instance, so calls through one instance run one at a time. Failures are
 * printed and turned into -1, null or a silent return, depending on the return type.
 */
package com.common.apiutil.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards printer calls by reflection to the "extprint" system service
 * (com.common.sdk.externalPrint.ExternalPrinterServiceManager).
 */
public class ExternalPrinter {
	/**
	 * Context used on every call to fetch the service; it is set once by the constructor and never
	 * replaced. If it is null, each method throws NullPointerException at getSystemService, and
	 * none of them catch it.
	 */
	private Context mContext;
	/**
	 * Stores the Context only. No class or service lookup happens here, so a missing service is
	 * first noticed on the first method call.
	 */
	public ExternalPrinter(Context context) {
        this.mContext = context;
	}
    /**
     * Forwards vid and pid to the service's openDevice(int, int) and returns its Integer result.
     * Returns -1 when the class or method is not found or the invoke throws one of the three
     * caught exceptions. The service itself may also return -1, so -1 alone doesn't tell which
     * step failed.
     */
    public synchronized int openDevice(int vid,int pid){
        // Local to the call. The class is resolved again on every call instead of being kept in a
        // field.
        Class managerClass= null;
        Method method=null;
        try {
            // If this class cannot be loaded, the exception is printed and -1 is returned.
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        // Context.getSystemService returns null for a name it doesn't know. That null is then the
        // target of invoke, where a non-static method throws NullPointerException, which is not
        // among the caught exceptions.
        Object printManager=mContext.getSystemService("extprint");
        try {
            // The parameter types must match the service's signature exactly. A mismatch is
            // printed and returns -1.
            method=managerClass.getMethod("openDevice",new Class[]{int.class, int.class});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            // vid and pid are boxed for invoke and unboxed back to match int.class. The result is
            // cast to Integer and auto-unboxed. A null or non-Integer result throws
            // NullPointerException or ClassCastException out of this method, because only the
            // three reflection exceptions are caught.
            return (Integer)method.invoke(printManager,vid,pid);
        } catch (IllegalArgumentException e) {
        	// IllegalArgumentException comes from invoke when the argument count or types don't
        	// fit the looked-up method.
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	// IllegalAccessException comes from invoke when the looked-up method is not accessible
        	// from this class.
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	// InvocationTargetException wraps any exception thrown inside the service method
        	// itself. It is printed, and control falls through to return -1.
        	e.printStackTrace();
        }
        // Reached only after one of the catches above; a successful invoke returns directly.
        return -1;
    }
    
    /**
     * Calls the service's no-argument closeDevice and returns its Integer result, or -1 on any
     * caught failure. It runs the same lookup sequence as openDevice, from scratch.
     */
    public synchronized int closeDevice(){
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return -1;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			// An empty Class array selects the zero-parameter method. getMethod finds only public
			// methods, including inherited ones.
			method = managerClass.getMethod("closeDevice",new Class[]{});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			// invoke is given no arguments to match the zero-parameter lookup. Passing any here
			// would throw IllegalArgumentException and return -1.
			return (Integer) method.invoke(printManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    /**
     * Looks up the service method named checkStatus, the same one that checkStatus() below
     * invokes. Returns its Integer result, or -1 on any caught failure.
     */
    public synchronized int getStatus(){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("checkStatus",new Class[]{});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            return (Integer)method.invoke(printManager);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Hands buf to the service's upgrade(byte[]) and returns its Integer result, or -1 on caught
     * failure. A null buf is passed on as a null argument.
     */
    public synchronized   int upgrade(byte[] buf){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            // Passing byte[].class on its own uses getMethod's varargs parameter. It is the same
            // as new Class[]{byte[].class}.
            method=managerClass.getMethod("upgrade",byte[].class);
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            // buf reaches the service as one argument. invoke takes Object..., and a byte[] is not
            // an Object[], so it is wrapped instead of being spread into separate arguments.
            return (Integer)method.invoke(printManager,buf);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returns the String from the service's getBootloaderVersion. Returns null when the class or
     * method is missing or the invoke fails, so callers check for null, not -1.
     */
    public synchronized String getBootloaderVersion() {
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	// The failure value is null here, not -1, because the method returns String.
        	return null;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("getBootloaderVersion",new Class[]{});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return null;
        }
        // Starts as null so that any caught invoke failure returns null. A non-String result fails
        // the cast with ClassCastException, which is not caught.
        String version = null;
        try {
        	version =	(String)method.invoke(printManager);
		} catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return version;
    }
    
    /**
     * Same steps as getBootloaderVersion but invokes getAppVersion. null means a failure here, and
     * is also what comes back if the service itself returns null.
     */
    public synchronized String getAppVersion() {
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return null;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("getAppVersion",new Class[]{});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return null;
        }
        String version = null;
        try {
        	version =	(String)method.invoke(printManager);
		} catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return version;
    }
    
    /**
     * Invokes the service's no-argument loadKernel and returns its Integer result, or -1 when the
     * lookup or the call fails.
     */
    public synchronized  int loadKernel(){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("loadKernel",new Class[]{});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            return (Integer)method.invoke(printManager);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returns the Integer from the service's getKey, or -1 on caught failure. A service result of
     * -1 can't be told apart from a lookup failure.
     */
    public synchronized   int getKey(){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("getKey",new Class[]{});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            return (Integer)method.invoke(printManager);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Forwards to the service's clearKey with no arguments and returns its result, or -1 on caught
     * failure.
     */
    public synchronized  int clearKey(){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("clearKey",new Class[]{});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            return (Integer)method.invoke(printManager);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returns the service's isEmptyKey result as an int, not a boolean. The service defines what
     * each value means; this method also uses -1 for lookup and invoke failures.
     */
    public synchronized   int isEmptyKey(){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("isEmptyKey",new Class[]{});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            return (Integer)method.invoke(printManager);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Passes led unchecked to the service's setLed(int) and returns the Integer result, or -1 on
     * caught failure.
     */
    public synchronized  int setLed(int led){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("setLed",int.class);
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            // led is autoboxed to Integer for invoke, which unboxes it again to match the int
            // parameter.
            return (Integer)method.invoke(printManager,led);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Passes beep unchanged to the service's setBeep(int) and returns its result, or -1 on caught
     * failure.
     */
    public synchronized   int setBeep(int beep){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("setBeep",int.class);
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            return (Integer)method.invoke(printManager,beep);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    
    /**
     * Forwards all six arguments, in order, to the service's transmit. It does not check that wlen
     * fits wbuf or that rbuf and rlen are non-null. Returns the service's Integer result, or -1 on
     * caught failure.
     */
    public synchronized int transmit(int cmd,int len,byte[] wbuf,int wlen,byte[] rbuf,int[] rlen){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            // The six parameter types must match in this order: int, int, byte[], int, byte[],
            // int[]. Any mismatch makes getMethod throw, and the method returns -1.
            method=managerClass.getMethod("transmit",new Class[]{int.class, int.class,byte[].class,int.class,byte[].class,int[].class});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        // Starts at -1 so that a caught invoke failure reaches the single return below with -1.
        int result = -1;
        try {
            // cmd, len and wlen are boxed for invoke and unboxed back to int. The three arrays are
            // not Object[] of the right shape to be spread, so each stays one argument.
            result=(Integer)method.invoke(printManager,cmd,len,wbuf,wlen,rbuf,rlen);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Forwards page, type and buf to the service's drawBmp256(int, int, byte[]) and returns its
     * Integer result, or -1 on caught failure.
     */
    public synchronized  int drawBmp256(int page,int type,byte[] buf){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("drawBmp256",new Class[]{int.class, int.class,byte[].class});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        try {
            return (Integer)method.invoke(printManager,page,type,buf);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Unlike the other numeric methods, this returns long. The result of the service's
     * bmpConvertTo256(byte[], byte[]) is cast to Long. In the early returns the int literal -1
     * widens to -1L.
     */
    public synchronized long bmpConvertTo256(byte[] in,byte[] out){
        Class managerClass= null;
        Method method=null;
        try {
            managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
        } catch (ClassNotFoundException e1) {
        	e1.printStackTrace();
        	return -1;
        }
        Object printManager=mContext.getSystemService("extprint");
        try {
            method=managerClass.getMethod("bmpConvertTo256",new Class[]{byte[].class,byte[].class});
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        	return -1;
        }
        long result = -1;
        try {
            // The cast is to Long. If the service returned a boxed Integer, this cast would throw
            // ClassCastException, which is not caught, instead of returning -1.
            result=(Long)method.invoke(printManager,in,out);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Invokes the service's no-argument start. As a void method it drops any return value, and it
	 * reports lookup or invoke failures only by printing them, so the caller gets no signal when
	 * nothing happened.
	 */
	public synchronized void start() {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			// A bare return here stands in for the -1 that the int methods return.
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("start", new Class[] {});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Invokes the service's stop with no arguments. Failures are printed and otherwise ignored.
	 */
	public synchronized void stop() {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("stop", new Class[] {});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Invokes the service's reset with no arguments. Failures are handled silently, as in start
	 * and stop.
	 */
	public synchronized void reset() {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("reset", new Class[] {});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the Integer from the service's checkStatus, or -1 on caught failure. It reaches the
	 * same service method as getStatus.
	 */
	public synchronized int checkStatus() {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return -1;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("checkStatus", new Class[] {});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			return (Integer) method.invoke(printManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Forwards algorithm to the service's setAlgorithm(int). Any value the service returns is
	 * discarded.
	 */
	public synchronized void setAlgorithm(int algorithm) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setAlgorithm", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			// invoke's result is ignored. Any value the service method returns is boxed by invoke
			// and then dropped.
			method.invoke(printManager, algorithm);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards algin to the service method looked up as setAlgin(int). getMethod matches names
	 * exactly, so the spelling here must stay the same as the service's, or the lookup fails and
	 * is only printed.
	 */
	public synchronized void setAlgin(int algin) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setAlgin", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, algin);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards gray to the service's setGray(int) with no range check. Failures are only printed.
	 */
	public synchronized void setGray(int gray) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setGray", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, gray);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards paper to the service's walkPaper(int). The range of accepted values is whatever the
	 * service allows.
	 */
	public synchronized void walkPaper(int paper) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("walkPaper", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, paper);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards indent to the service's setLeftIndent(int). Results and failures are not reported
	 * to the caller.
	 */
	public synchronized void setLeftIndent(int indent) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setLeftIndent", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, indent);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards its int argument through the same lookup-and-invoke sequence as the other one-int
	 * setters. Failures are printed and not reported.
	 */
	public synchronized void setLineSpace(int left) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setLeftIndent", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, left);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes bold to the service's setBold(boolean). The lookup uses the primitive boolean.class,
	 * so a service method declared with a Boolean parameter would not match.
	 */
	public synchronized void setBold(boolean bold) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setBold", new Class[] { boolean.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			// bold is autoboxed to Boolean for invoke, which unboxes it to match boolean.class.
			method.invoke(printManager, bold);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards italic to the service's setItalic(boolean). Failures are handled silently, as in
	 * the other setters.
	 */
	public synchronized void setItalic(boolean italic) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setItalic", new Class[] { boolean.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, italic);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards height to the service method named setThripleHeight, which takes a boolean.
	 * getMethod matches that name exactly.
	 */
	public synchronized void setThripleHeight(boolean height) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setThripleHeight", new Class[] { boolean.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, height);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands bitmap and isCutter to the service's printLogo(Bitmap, boolean). The Bitmap is passed
	 * as given, with no null check.
	 */
	public synchronized void printLogo(Bitmap bitmap,boolean isCutter) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			// getMethod matches declared parameter types exactly. The service method must declare
			// android.graphics.Bitmap and primitive boolean, not a supertype or a wrapper.
			method = managerClass.getMethod("printLogo", new Class[] { Bitmap.class, boolean.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, bitmap, isCutter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards min and max, in that order, to the service's searchMark(int, int). Nothing checks
	 * that min is not above max.
	 */
	public synchronized void searchMark(int min, int max) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("searchMark", new Class[] { int.class, int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, min, max);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards password to the service's checkPrintAuth(String). The result of the check is
	 * discarded, and lookup or invoke failures are only printed, so this method never tells the
	 * caller whether the check passed.
	 */
	public synchronized void checkPrintAuth(String password) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("checkPrintAuth", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, password);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards offset and data to the service's addStringOffset(int, String). The argument order
	 * matches the lookup's int.class then String.class.
	 */
	public synchronized void addStringOffset(int offset, String data) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("addStringOffset", new Class[] { int.class, String.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, offset, data);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Invokes the service's no-argument endLine. On failure it prints and returns without telling
	 * the caller.
	 */
	public synchronized void endLine() {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("endLine", new Class[] {});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards level and password to the service's setPrintAuthLevel(int, String). As with
	 * checkPrintAuth, the outcome is not returned.
	 */
	public synchronized void setPrintAuthLevel(int level, String password) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setPrintAuthLevel", new Class[] { int.class, String.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, level, password);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards s to the service's addString(String). A null s is passed on as a null argument.
	 */
	public synchronized void addString(String s) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("addString", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, s);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Invokes the service's no-argument printString. Nothing is returned, so the caller sees
	 * neither success nor failure.
	 */
	public synchronized void printString() {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("printString", new Class[] {});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards h then w to the service's enlargeFontSize(int, int). Both parameters are int, so
	 * swapping the two would still match the lookup; their order is the only thing that tells them
	 * apart.
	 */
	public synchronized void enlargeFontSize(int h, int w) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("enlargeFontSize", new Class[] { int.class, int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, h, w);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards size to the service's setFontSize(int). Any result is discarded.
	 */
	public synchronized void setFontSize(int size) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setFontSize", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, size);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards size to the service's setTextSize(int), which is a different service method from
	 * setFontSize although both take one int.
	 */
	public synchronized void setTextSize(int size) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("setTextSize", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			method.invoke(printManager, size);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the int modul into its decimal String and forwards it to the service's
	 * measureText(String). Any return value is discarded.
	 */
	public synchronized void measureText(int modul) {
		Class managerClass = null;
		Method method = null;
		try {
			managerClass = Class.forName("com.common.sdk.externalPrint.ExternalPrinterServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Object printManager = mContext.getSystemService("extprint");
		try {
			method = managerClass.getMethod("measureText", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		try {
			// String.valueOf turns 3 into "3" and -12 into "-12". The lookup above requires a
			// String parameter, so passing the int directly would make invoke throw
			// IllegalArgumentException.
			method.invoke(printManager, String.valueOf(modul));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
