/*
 * Wraps a USB thermal printer behind one class that picks its backend once, in the constructor. If
 * the service package is not installed, calls go to an in-process NewUsbThermalPrinter. Otherwise
 * the class loads a printer class from the "com.common.service" package and calls it through
 * reflection. Every public method first checks newUsbThermalPrinter and delegates to it; if that
 * is null, it looks up the method of the same name and parameter types on clazz and invokes it on
 * owner. Errors thrown by the remote method are passed to throwException, which turns them into
 * this library's exception types. Every public method is synchronized on the instance, so calls on
 * one wrapper never overlap.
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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UsbThermalPrinter {
	/**
	 * Alignment values passed to setAlgin and forwarded unchanged to whichever backend is active.
	 */
	public static final int ALGIN_LEFT = 0;
	public static final int ALGIN_MIDDLE = 1;
	public static final int ALGIN_RIGHT = 2;
	public static final int CODE_PRINTER_OK = 0;
	/**
	 * Error codes are offsets from this base, so none of them can equal CODE_PRINTER_OK (0).
	 */
	private static final int CODE_PRINTER_BASECODE = 0xF0;
	/**
	 * Worked values: NOPAPER is 0xF0 + 1 = 241, and the list runs up to DATA_COMMUNICATION_ERROR =
	 * 0xF0 + 9 = 249. No code in this class reads these constants; they exist for callers to
	 * compare against.
	 */
	public static final int CODE_PRINTER_NOPAPER = CODE_PRINTER_BASECODE + 1;
	public static final int CODE_PRINTER_COVER_OPENED = CODE_PRINTER_BASECODE + 2;
	public static final int CODE_PRINTER_OVER_HOT = CODE_PRINTER_BASECODE + 3;
	public static final int CODE_PRINTER_ERR_UNKNOWN = CODE_PRINTER_BASECODE + 4;
	public static final int CODE_PRINTER_OFFLINE = CODE_PRINTER_BASECODE + 5;
	public static final int CODE_PRINTER_NOFOUND = CODE_PRINTER_BASECODE + 6;
	public static final int CODE_PRINTER_CUTPAPER_ERROR = CODE_PRINTER_BASECODE + 7;
	public static final int CODE_PRINTER_PAPER_WILL_OVER = CODE_PRINTER_BASECODE + 8;
	public static final int CODE_PRINTER_DATA_COMMUNICATION_ERROR = CODE_PRINTER_BASECODE + 9;
	
	/**
	 * Plain int values that callers pass to printStringAndWalk and searchMark; this class forwards
	 * them without checking them.
	 */
	public static final int WALK_DOTLINE = 0;
	public static final int WALK_LINE = 1;
	public static final int DIRECTION_FORWORD = 0;
	public static final int DIRECTION_BACK = 1;
	
	/**
	 * Status values published for comparison with checkStatus results, which this class returns
	 * without mapping.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_PAPER = 1;
	public static final int STATUS_OVER_HEAT = 2;
	public static final int STATUS_OVER_FLOW = 3;
	public static final int STATUS_UNKNOWN = 4;
	
	
	/**
	 * The printer class loaded from the service package. It is null when the in-process backend is
	 * used, and it stays null if its lookup failed.
	 */
	private Class clazz;
	/**
	 * The instance that reflective calls run on. It stays null if construction failed; invoking an
	 * instance method on a null target then throws NullPointerException, which the methods report
	 * as NoClassObjectsException.
	 */
	private Object owner;
	/**
	 * When this is non-null, it takes priority in every method, and clazz and owner are never
	 * used.
	 */
	private NewUsbThermalPrinter newUsbThermalPrinter;
	/**
	 * Exactly one backend is set up here, and the fields are never reassigned afterwards. If the
	 * service path fails, the constructor only prints the error and returns normally, so the
	 * failure shows up on the first printer call instead.
	 */
	public UsbThermalPrinter(Context context)
	{
		// Lifts the platform limits on reflection before any class from another package is loaded
		// or invoked.
		SystemUtil.releaseReflectionLimit();   //解除反射等限制
		// The choice between the two backends is made once, based on whether the service package
		// is installed.
		if(!SystemUtil.isInstallServiceApk()){
			newUsbThermalPrinter=new NewUsbThermalPrinter(context);
		}else {
			try {
				// CONTEXT_INCLUDE_CODE is needed so that the returned context's class loader can
				// load classes from the service package's code.
				Context serviceContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE |
						Context.CONTEXT_IGNORE_SECURITY);
				ClassLoader classLoader =serviceContext.getClassLoader();
				Constructor[] constructors;

				// The fully qualified name must match the class inside the service package
				// exactly; a mismatch ends in ClassNotFoundException, so clazz stays null.
				clazz = classLoader.loadClass("com.telpo.tps550.api.printer.UsbThermalPrinter");

				constructors = clazz.getDeclaredConstructors();

				Constructor constructor=null;
				// Takes the first declared constructor with exactly one parameter, which is then
				// called with the Context. If the array is empty, constructor stays null and
				// newInstance throws NullPointerException, which the last catch handles.
				for (int i = 0; i < constructors.length; i++) {
					constructor = constructors[i];
					if(constructor.getGenericParameterTypes().length==1) {
						break;
					}
				}
				// If the remote constructor throws, the error arrives as
				// InvocationTargetException, and owner is left null.
				owner = constructor.newInstance(context);
			} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
				// Every catch here only prints, so a wrapper built from a failed lookup still
				// exists; its later calls fail with InternalErrorException or
				// NoClassObjectsException instead.
				e.printStackTrace();

			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}catch (NullPointerException e){
				// This catch covers a null constructor; it prints a NoClassObjectsException and
				// does not throw it.
				new NoClassObjectsException().printStackTrace();
			}
		}
	}
	
	
	/**
	 * This is the common pattern for the delegating methods. Reflection errors become
	 * InternalErrorException, errors thrown inside the remote method go through throwException,
	 * and a null clazz or owner becomes NoClassObjectsException.
	 */
	public synchronized void start(int level) throws CommonException
	{
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.start(level);
		}else {
			try {
				// The lookup repeats on each call. getMethod finds only public methods, and the
				// parameter type must be int.class, not Integer.class, or NoSuchMethodException is
				// raised.
				Method method = clazz.getMethod("start", int.class);
				method.invoke(owner, level);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				// Access failures are printed and then replaced, so the caller never sees the
				// reflection exception type.
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				// throwException always throws, so the call never returns normally from this
				// branch.
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				// Reached when clazz is null because the lookup failed, or when invoke gets a null
				// owner.
				throw new NoClassObjectsException();
			}
		}
	}

	/**
	 * Same as start(int), but the lookup asks for a String parameter, so the remote class must
	 * declare that overload separately.
	 */
	public synchronized void start(String level) throws CommonException
	{
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.start(level);
		}else {
			try {
				Method method = clazz.getMethod("start", String.class);
				method.invoke(owner, level);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	/**
	 * 打印级别
	 * @param grade
	 * @param privateKey
	 */
	public synchronized void setPrintAuthLevel(int grade,String privateKey) throws CommonException
	{
		// Both the grade and the key string are forwarded unchanged; nothing here checks or stores
		// them.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setPrintAuthLevel(grade,privateKey);
		}else {
			try {
				Method method = clazz.getMethod("setPrintAuthLevel", int.class, String.class);
				method.invoke(owner, grade, privateKey);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	/**
	 * 重置打印所有复位
	 */
	public synchronized void reset() throws CommonException
	{
		// Takes no arguments; on the service path the lookup is for a zero-parameter "reset"
		// method.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.reset();
		}else {
			try {
				Method method = clazz.getMethod("reset");
				method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	/**
	 * The step count goes to the backend without any range check.
	 */
	public synchronized void walkPaper(int step) throws CommonException
	{
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.walkPaper(step);
		}else {
			try {
				Method method = clazz.getMethod("walkPaper", int.class);
				method.invoke(owner, step);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	//关闭打印机
	public synchronized void stop() {
		// Unlike the other methods, stop declares no exception and swallows every failure. This
		// lets it run in cleanup code even when the service was never reached.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.stop();
		}else {
			try {
				Method method = clazz.getMethod("stop");
				method.invoke(owner);
			} catch (IllegalAccessException e1) {
				// Errors raised inside the remote stop are printed here rather than passed to
				// throwException.
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}catch (NullPointerException e){
				// A null clazz or owner only prints a NoClassObjectsException here instead of
				// throwing it.
				new NoClassObjectsException().printStackTrace();
			}
		}
	}
	
	
	/**
	 * 检测打印机状态
	 */
	public synchronized int checkStatus() throws CommonException
	{
		// The in-process backend's status is returned as it is.
		if(newUsbThermalPrinter!=null){
			return newUsbThermalPrinter.checkStatus();
		}else {
			// -1 is only a placeholder for the compiler: every failing path throws before the
			// return.
			int res = -1;
			try {
				Method method = clazz.getMethod("checkStatus");
				// The boxed result is cast and unboxed. If the remote method returned null,
				// unboxing throws NullPointerException, which the last catch turns into
				// NoClassObjectsException.
				res = (Integer) method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
			return res;
		}
	}
	
	
	/**
	 * 放大字体宽高
	 */
	public synchronized void enlargeFontSize(int w,int h) throws CommonException
	{
		// Width and height factors are forwarded as two separate int arguments.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.enlargeFontSize(w,h);
		}else {
			try {
				Method method = clazz.getMethod("enlargeFontSize",int.class,int.class);
				method.invoke(owner, w,h);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	
	/**
	 * 设置打印字体大小
	 */
	public synchronized void setFontSize(int fontsize) throws CommonException
	{
		// Forwards the font size unchanged; no range is enforced here.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setFontSize(fontsize);
		}else {
			try {
				Method method = clazz.getMethod("setFontSize", int.class);
				method.invoke(owner, fontsize);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	
	/**
	 * 字符大小
	 * @param size
	 */
	public synchronized void setTextSize(int size) throws CommonException
	{
		// Forwards the size unchanged through the same lookup-and-invoke path as setFontSize, but
		// under the remote name "setTextSize".
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setTextSize(size);
		}else {
			try {
				Method method = clazz.getMethod("setTextSize",int.class);
				method.invoke(owner, size);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	
	public synchronized void setUnderline(boolean isUnderLine) throws CommonException
	{
		// The lookup uses boolean.class; a remote method taking Boolean would not match.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setUnderline(isUnderLine);
		}else {
			try {
				Method method = clazz.getMethod("setUnderline", boolean.class);
				method.invoke(owner, isUnderLine);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	/**
	 * 等宽字符
	 */
	public synchronized void setMonoSpace(boolean monospace) throws CommonException
	{
		// Forwards the monospace flag; the lookup requires a primitive boolean parameter.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setMonoSpace(monospace);
		}else {
			try {
				Method method = clazz.getMethod("setMonoSpace", boolean.class);
				method.invoke(owner, monospace);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void setHighlight(boolean highlight) throws CommonException
	{
		// Forwards the highlight flag to the active backend.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setHighlight(highlight);
		}else {
			try {
				Method method = clazz.getMethod("setHighlight", boolean.class);
				method.invoke(owner, highlight);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	

	public synchronized void setGray(int gray_level) throws CommonException
	{
		// The gray level is forwarded without clamping.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setGray(gray_level);
		}else {
			try {
				Method method = clazz.getMethod("setGray", int.class);
				method.invoke(owner, gray_level);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	public synchronized void setAlgin(int alginstyle) throws CommonException
	{
		// Callers are expected to pass ALGIN_LEFT, ALGIN_MIDDLE or ALGIN_RIGHT (0, 1, 2), but any
		// int is passed through.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setAlgin(alginstyle);
		}else {
			try {
				Method method = clazz.getMethod("setAlgin", int.class);
				method.invoke(owner, alginstyle);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	/**
	 * 末尾加换行
	 * @param data
	 * @throws CommonException
	 */
	@Deprecated
	public synchronized void addSringOneLine(String data) throws CommonException
	{
		// There is no branch for newUsbThermalPrinter here. With the in-process backend, clazz is
		// null, so getMethod throws NullPointerException and the caller gets
		// NoClassObjectsException.
		try {
			Method method = clazz.getMethod("addSringOneLine", String.class);
			method.invoke(owner, data);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e1) {
			throwException(e1);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}catch (NullPointerException e){
			throw new NoClassObjectsException();
		}
	}
	/**
	 * Same service-only path as addSringOneLine, with no in-process branch.
	 */
	public synchronized void addStringOneLine(String data) throws CommonException
	{
		try {
			// The lookup uses the remote method name "addSringOneLine", so both public spellings
			// reach the same remote method.
			Method method = clazz.getMethod("addSringOneLine", String.class);
			method.invoke(owner, data);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e1) {
			throwException(e1);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}catch (NullPointerException e){
			throw new NoClassObjectsException();
		}

	}
	/*
	 * 打印内容添加
	 */
	public synchronized void addString(String data) throws CommonException
	{
		// Adds text to the backend's pending content, which printString later sends to the
		// printer.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.addString(data);
		}else {
			try {
				Method method = clazz.getMethod("addString", String.class);
				method.invoke(owner, data);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	/**
	 * 当前位置后的偏移位置
	 * @param offset
	 * @param data
	 * @throws CommonException
	 */
	public synchronized void addStringOffset(int offset,String data) throws CommonException
	{
		// Forwards the offset and the text as the pair (int, String); the lookup order must match
		// the remote signature.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.addStringOffset(offset,data);
		}else {
			try {
				Method method = clazz.getMethod("addStringOffset", int.class, String.class);
				method.invoke(owner, offset, data);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void endLine() throws CommonException
	{
		// Takes no arguments; forwards the end-of-line call to the active backend.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.endLine();
		}else {
			try {
				Method method = clazz.getMethod("endLine");
				method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void clearString() throws CommonException
	{
		// Clears the pending content on the active backend.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.clearString();
		}else {
			try {
				Method method = clazz.getMethod("clearString");
				method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	
	public synchronized void printString() throws CommonException
	{
		// Prints the pending content on the active backend. Errors such as no paper come back as
		// the mapped types from throwException.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.printString();
		}else {
			try {
				Method method = clazz.getMethod("printString");
				method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void printStringAndWalk(int content,int space,int walk) throws CommonException
	{
		// All three int arguments are forwarded in order (content, space, walk); the lookup needs
		// three int.class parameters.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.printStringAndWalk(content,space,walk);
		}else {
			try {
				Method method = clazz.getMethod("printStringAndWalk", int.class, int.class, int.class);
				method.invoke(owner, content, space, walk);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void setLineSpace(int height) throws CommonException
	{
		// The line height is forwarded unchanged.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setLineSpace(height);
		}else {
			try {
				Method method = clazz.getMethod("setLineSpace", int.class);
				method.invoke(owner, height);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	/**
	 * 左边距
	 */
	public synchronized void setLeftIndent(int step) throws CommonException
	{
		// The indent step is forwarded unchanged.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setLeftIndent(step);
		}else {
			try {
				Method method = clazz.getMethod("setLeftIndent", int.class);
				method.invoke(owner, step);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void printLogo(Bitmap logo,boolean black) throws CommonException
	{
		// The Bitmap is passed by reference; the lookup needs Bitmap.class together with a
		// primitive boolean.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.printLogo(logo,black);
		}else {
			try {
				Method method = clazz.getMethod("printLogo", Bitmap.class, boolean.class);
				method.invoke(owner, logo, black);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	public synchronized String getVersion() throws CommonException
	{
		// On the in-process path, the backend's string is returned directly.
		if(newUsbThermalPrinter!=null){
			return newUsbThermalPrinter.getVersion();
		}else {
			// Unlike checkStatus, a null returned by the remote method passes straight through to
			// the caller.
			String res = null;
			try {
				Method method = clazz.getMethod("getVersion");
				res = (String) method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
			return res;
		}
	}
	
	
	//开启寻找黑色标识符
	public synchronized void searchMark(int level,int dire) throws CommonException
	{
		// The dire argument is meant to be DIRECTION_FORWORD or DIRECTION_BACK (0 or 1), but it is
		// not checked.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.searchMark(level,dire);
		}else {
			try {
				Method method = clazz.getMethod("searchMark", int.class, int.class);
				method.invoke(owner, level, dire);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	public synchronized void paperCut() throws CommonException
	{
		// A cutter failure raised remotely reaches the caller as whatever type throwException
		// picks from the error text.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.paperCut();
		}else {
			try {
				Method method = clazz.getMethod("paperCut");
				method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void setBold(boolean bold) throws CommonException
	{
		// Forwards the bold flag to the active backend.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setBold(bold);
		}else {
			try {
				Method method = clazz.getMethod("setBold", boolean.class);
				method.invoke(owner, bold);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized int measureText(String data) throws CommonException
	{
		// Returns the backend's measurement for the string.
		if(newUsbThermalPrinter!=null){
			return newUsbThermalPrinter.measureText(data);
		}else {
			// -1 is never returned: every failure throws, and a null result fails on unboxing and
			// becomes NoClassObjectsException.
			int res = -1;
			try {
				Method method = clazz.getMethod("measureText", String.class);
				res = (Integer) method.invoke(owner, data);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
			return res;
		}
	}
	
	
	/**
	 * 设置超过X轴边界自动换行
	 */
	public synchronized void autoBreakSet(boolean autobreak) throws CommonException
	{
		// Forwards the line-wrapping flag unchanged.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.autoBreakSet(autobreak);
		}else {
			try {
				Method method = clazz.getMethod("autoBreakSet", boolean.class);
				method.invoke(owner, autobreak);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	public synchronized void setThripleHeight(boolean triple) throws CommonException
	{
		// The remote method name must be spelled "setThripleHeight" to match.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setThripleHeight(triple);
		}else {
			try {
				Method method = clazz.getMethod("setThripleHeight", boolean.class);
				method.invoke(owner, triple);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void printLogoRaw(byte[] data, int w,int h) throws CommonException
	{
		// The raw bytes, width and height are forwarded together; nothing here checks that the
		// array length fits w and h.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.printLogoRaw(data,w,h);
		}else {
			try {
				Method method = clazz.getMethod("printLogoRaw", byte[].class, int.class, int.class);
				method.invoke(owner, data, w, h);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void printLogoRaw(byte[] data, int w,int h, boolean inBox) throws CommonException
	{
		// A separate overload; the lookup requires a fourth boolean parameter, so the remote class
		// needs both forms.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.printLogoRaw(data,w,h,inBox);
		}else {
			try {
				Method method = clazz.getMethod("printLogoRaw", byte[].class, int.class, int.class, boolean.class);
				method.invoke(owner, data, w, h, inBox);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	public synchronized void EscPosCommandExe(byte[] datas) throws CommonException
	{
		// The bytes are forwarded as they are, with no parsing or checking.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.EscPosCommandExe(datas);
		}else {
			try {
				Method method = clazz.getMethod("EscPosCommandExe", byte[].class);
				// The array is wrapped in an Object[] so that invoke receives it as one argument.
				method.invoke(owner, new Object[]{datas});
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	
	// 自动灰度
	public synchronized void setAutoAdjGray(boolean enable) throws CommonException
	{
		// Forwards the enable flag to the active backend.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setAutoAdjGray(enable);
		}else {
			try {
				Method method = clazz.getMethod("setAutoAdjGray", boolean.class);
				method.invoke(owner, enable);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}

	public synchronized boolean isAutoAdjGray() throws CommonException
	{
		// Returns the in-process backend's flag directly.
		if(newUsbThermalPrinter!=null){
			return newUsbThermalPrinter.isAutoAdjGray();
		}else {
			boolean res = false;
			try {
				Method method = clazz.getMethod("isAutoAdjGray");
				// If the remote method returns null, unboxing throws NullPointerException, which
				// is reported as NoClassObjectsException.
				res = (Boolean) method.invoke(owner);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
			return res;
		}
	}
	/*
	 * 设置是否使能斜体字体
	 */
	public synchronized void setItalic(boolean enable) throws CommonException
	{
		// Forwards the italic flag to the active backend.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setItalic(enable);
		}else {
			try {
				Method method = clazz.getMethod("setItalic", boolean.class);
				method.invoke(owner, enable);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}
	
	/*
	 * 设置寻找标识所用的算法
	 */
	public synchronized void setAlgorithm(int algorithm) throws CommonException
	{
		// The algorithm number is forwarded unchanged.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.setAlgorithm(algorithm);
		}else {
			try {
				Method method = clazz.getMethod("setAlgorithm", int.class);
				method.invoke(owner, algorithm);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new InternalErrorException();
			} catch (InvocationTargetException e1) {
				throwException(e1);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new InternalErrorException();
			}catch (NullPointerException e){
				throw new NoClassObjectsException();
			}
		}
	}

	/*
	 * 打印多列字符串，仅在未安装服务时生效
	 */
	public synchronized void printColumnsString(final String[] colsTextArr, final int[] colsWidthArr, final int[] colsAlign, final int size) throws CommonException
	{
		// There is no service path: when the service backend is active, this call does nothing and
		// throws nothing.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.printColumnsString(colsTextArr,colsWidthArr,colsAlign, size);
		}
	}

	/*
	 * 设置添加列的打印，通常与addColumnsString 联用，仅在未安装服务时生效
	 * 把addColumnsString 要打印的内容保存到列表
	 */
	public synchronized void addBox(final int align) throws CommonException
	{
		// Does nothing when the service backend is active; with the in-process backend it forwards
		// the alignment.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.addBox(align);
		}
	}

	/*
	 * 与addBox 结合使用，仅在未安装服务时生效
	 * 打印连接多列打印要打印的多列字符串
	 */
	public synchronized void addColumnsString(final String[] colsTextArr, final int[] colsWidthArr, final int[] colsAlign, final int size) throws CommonException
	{
		// Does nothing when the service backend is active, so rows added here are lost on that
		// path.
		if(newUsbThermalPrinter!=null){
			newUsbThermalPrinter.addColumnsString(colsTextArr,colsWidthArr,colsAlign, size);
		}
	}

	/**
	 * Maps an error from a reflective call to a library exception by matching substrings of the
	 * target's toString, which contains the class name and the message. The first match in order
	 * wins, so a text containing both "NoPaper" and "Timeout" gives NoPaperException. Every branch
	 * throws, including the final fallback.
	 */
	private void throwException(InvocationTargetException e1) throws CommonException
	{
		// Example: a target whose toString ends in "NoPaperException" contains "NoPaper" and
		// becomes this class's NoPaperException. A message mentioning "NoPaper" would match the
		// same way.
		if(e1.getTargetException().toString().contains("NoPaper")){
			throw new NoPaperException();
		}else if (e1.getTargetException().toString().contains("OverHeat")){
			throw new OverHeatException();
		}else if (e1.getTargetException().toString().contains("BlackBlock")){
			throw new BlackBlockNotFoundException();
		}else if (e1.getTargetException().toString().contains("LowPower")){
			throw new LowPowerException();
		}else if (e1.getTargetException().toString().contains("Timeout")){
			throw new TimeoutException();
		}else if (e1.getTargetException().toString().contains("InvalidParameter")){
			// This is the only branch that throws an unchecked exception, and it carries no
			// message.
			throw new IllegalArgumentException();
		}else if (e1.getTargetException().toString().contains("DeviceNotFound")){
			throw new DeviceNotFoundException();
		}else if (e1.getTargetException().toString().contains("DeviceNotOpen")){
			throw new DeviceNotOpenException();
		}else if (e1.getTargetException().toString().contains("DeviceAlreadyOpen")){
			throw new DeviceAlreadyOpenException();
		}else if (e1.getTargetException().toString().contains("NotSupportYet")){
			throw new NotSupportYetException();
		}else if (e1.getTargetException().toString().contains("InternalError")){
			throw new InternalErrorException();
		}else if (e1.getTargetException().toString().contains("DeviceTransmitData")){
			throw new DeviceTransmitDataException();
		}else if (e1.getTargetException().toString().contains("FontError")){
			throw new FontErrorException();
		}else {
			// Any text that matches none of the substrings ends up here as a plain
			// CommonException, and the original cause is not attached.
			throw new CommonException();
		}
	}

}
