/*
 * Runs magnetic stripe card operations through one of two routes, chosen on each call by
 * SystemUtil.isInstallServiceApk(): a direct route through MagneticCard2, or reflective calls on a
 * class loaded from the "com.common.service" package. init must run before the reflective route is
 * used, because it fills the static clazz and owner that every reflective call reads. Errors
 * thrown inside the reflected target are turned back into this package's exception types by
 * throwException. All public methods are static synchronized, so calls from different threads run
 * one at a time.
 */
package com.common.apiutil.magnetic;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.CommonException;
import com.common.apiutil.DeviceAlreadyOpenException;
import com.common.apiutil.DeviceNotOpenException;
import com.common.apiutil.InternalErrorException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.TimeoutException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The Class MagneticCard : Class to operate the MagneticCard.
 */
public class MagneticCard {
  
   /** Target for method call. */
    private static Object owner = null; 
    
    /** The target class. */
    private static Class clazz = null;      

    /**
     * Initializes.
     *
     * @param c the Application Context
     */
    public static void init(Context c) {
        SystemUtil.releaseReflectionLimit();  
        if(!SystemUtil.isInstallServiceApk()) {
            // Without the service package, clazz and owner stay null, and the other methods take
            // the MagneticCard2 route instead.
            return;
        }
        // Failures below are only printed, so clazz or owner can stay null after init returns;
        // later reflective calls then end in NoClassObjectsException or a printed trace.
        try {
            /* Get the Context of Target Application "com.common.service". */
            Context mContext = c.createPackageContext("com.common.service", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
            /* Target Class with ClassLoader. */
            clazz = mContext.getClassLoader().loadClass("com.telpo.tps550.api.magnetic.MagneticCard");
            /* Class instance. */
            owner = clazz.newInstance();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
          new NoClassObjectsException().printStackTrace();
        } 
    }
      
    /**
     * Open.
     *
     * @throws CommonException When error occurs.
     */
  public static synchronized void open(Context c) throws CommonException {
        
         if(SystemUtil.isInstallServiceApk() == false)
        {   
      // Same test as in init, so this branch is taken exactly when init left clazz unset.
      MagneticCard2.open(c);
        } else  
    {
          try {
            Method   method = clazz.getMethod("open",new Class[]{Context.class});
            method.invoke(owner,c);                    
           
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            // Turns the target's own exception into a local CommonException subtype, so callers
            // can catch DeviceNotOpenException and the like.
            throwException(e);
          } catch (NoSuchMethodException e) {
            e.printStackTrace();
          } catch (NullPointerException e) {
           // Reached when clazz or owner is null, typically because init was not called or failed.
           throw new NoClassObjectsException();
          }

        }
    }

    /**
     * Close.
     */ 
  public static synchronized void close() {  
      
      // Both branches only print errors, so close never reports a failure to the caller.
      if(SystemUtil.isInstallServiceApk() == false)
          try {
            MagneticCard2.close();
          } catch (CommonException e) {
            e.printStackTrace();
          }
      else
    {      
          try {
              
             Method method =  clazz.getMethod("close");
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
      }

  public static synchronized String[] check(int time) throws CommonException {
    if(SystemUtil.isInstallServiceApk() == false)
        {
        try {
          // A nonzero result from check means no card data arrived within the time limit; the
          // tracks are read only after a zero result.
          if (MagneticCard2.check(time) != 0)
            throw new TimeoutException("Timeout to get magnetic stripe card data!");
          return MagneticCard2.read();
        } catch (CommonException e) {
            // The TimeoutException thrown just above is caught here too, and is passed on to the
            // caller like any read error.
            throw e;
        }
        } else  
      {
        try {
                 Method    method = clazz.getMethod("check",new Class[]{int.class});
                // IllegalAccessException and NoSuchMethodException are only printed here and fall
                // through to return null, so callers must handle a null result.
                return  (String[])method.invoke(owner,time);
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
         return null;
       }

  public static synchronized int startReading() {
    
    if (SystemUtil.isInstallServiceApk() ==  false)
      return 0;

    try {

      Method method = clazz.getMethod("startReading");
       return  (Integer)method.invoke(owner);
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

  private static void throwException(InvocationTargetException e) throws CommonException {
    // toString gives the exception class name followed by its message, so a target
    // "x.y.TimeoutException: no card" becomes a local TimeoutException("no card"). Because the
    // message is part of the tested text, a message naming one of these types also selects that
    // branch.
    if (e.getTargetException().toString().contains("DeviceNotOpenException")) {
      throw new DeviceNotOpenException(e.getTargetException().getMessage());     
      
    } else if (e.getTargetException().toString().contains("InternalErrorException")) {
               throw new InternalErrorException(e.getTargetException().getMessage());
      
    }else if (e.getTargetException().toString().contains("TimeoutException")) {
               throw new TimeoutException(e.getTargetException().getMessage());
                 
    }else if (e.getTargetException().toString().contains("DeviceAlreadyOpenException")) {
            throw new DeviceAlreadyOpenException(e.getTargetException().getMessage());
           
    } else  {
                      // Any other target exception becomes a plain CommonException, and its
                      // message is dropped.
                      throw new CommonException();
               } 
     }

  /**
   * Open. 
   *
   * @throws CommonException the DeviceNotOpenException 
   * @throws InternalErrorException the InternalErrorException
   */
  @Deprecated
    public static synchronized void open() throws CommonException {
  
      // Unlike open(Context), this has no service check, so it works only after init has loaded
      // clazz; otherwise it throws NoClassObjectsException.
      try {
        Method   method = clazz.getMethod("open");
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
    
  
}
