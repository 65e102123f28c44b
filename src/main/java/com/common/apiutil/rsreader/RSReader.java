/*
 * Wraps the RS232 system service for an Android context, reaching each operation of
 * com.common.sdk.rs232.RSServiceManager by reflection: each service-calling method loads that
 * class, asks the context for the "RS232" service, looks up one method by name and parameter types
 * and invokes it. Failures while locating or invoking become InternalErrorException, while
 * exceptions raised by the service are mapped by their text to TimeoutException,
 * InvalidDeviceStateException or CommonException. In direct mode the two read paths keep received
 * bytes as hex text in separate buffers and split it into frames at each "0D0A", so an incomplete
 * frame waits for the next read. closeReader empties both buffers.
 */
package com.common.apiutil.rsreader;

import android.content.Context;
import android.util.Log;

import com.common.apiutil.CommonException;
import com.common.apiutil.InternalErrorException;
import com.common.apiutil.InvalidDeviceStateException;
import com.common.apiutil.TimeoutException;
import com.common.apiutil.util.StringUtil;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RSReader {



	/**
	 * Drops any partial frame text held for rs_read and Avrread, so the next direct read parses
	 * only fresh data; it makes no service call.
	 */
	public void closeReader()
	{
		buffer.setLength(0);
		avrBuffer.setLength(0);
	}
	
	/**
	 * 发送数据，如果发送失败则抛出异常
	 * 
	 * @param data 发送数据内容
	 * @param size 发送数据大小
	 * @exception CommonException
	 */
	public synchronized void rs_write(Context context, byte[] data, int size) throws CommonException {
		
		// Called ahead of the reflective lookups, as in every service method here; the class and
		// method are looked up afresh on each call and nothing is cached.
		SystemUtil.releaseReflectionLimit();
		// 反射步骤 1
		Class managerClass = null;
		try {
			managerClass = Class.forName("com.common.sdk.rs232.RSServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}

		// 反射步骤 2
		Object objInstance = context.getSystemService("RS232");

		// 反射步骤 3
		Method method = null;
		try {
			// The lookup needs the exact signature (byte[], int); if the service lacks it, the
			// caller gets InternalErrorException.
			method = managerClass.getMethod("RsWrite", new Class[] {byte[].class, int.class});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		
		// 反射步骤 4
		try {
			// data and size are forwarded unchanged, and a void write returns nothing to check.
			method.invoke(objInstance, data, size);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			// The service exception is classified by its toString text; "Timeout" is tested first,
			// so text containing both words yields TimeoutException, and anything else becomes a
			// CommonException that carries no cause.
			if(e.getTargetException().toString().contains("Timeout"))
				throw new TimeoutException();
			if(e.getTargetException().toString().contains("InvalidDeviceState"))
				throw new InvalidDeviceStateException();
			throw new CommonException();
		}

	}
	
	/**
	 * 接收数据，在timeout时间内接收到一个完整数据帧后,该方法会return;如果超时,抛出异常
	 * ms 为超时时间
	 * @param ms 接收数据超时时间
	 * @return 数据帧字节列表
	 * @exception CommonException
	 */
	public synchronized List<byte[]> rs_read(Context context, int len, int ms) throws CommonException {
		// Delegates with direct false, so the raw bytes come back as a one-element list and the
		// pending buffer is left untouched.
		return rs_read(context,len,ms,false);
	}
	
	/**
	 * 接收数据，在timeout时间内接收到一个完整数据帧后,该方法会return;如果超时,抛出异常 ms 为超时时间
	 * 
	 * @param ms 接收数据超时时间
	 * @return 数据帧字节列表
	 * @exception com.common.apiutil.CommonException
	 */
	public synchronized List<byte[]> rs_read(Context context, int len, int ms, boolean direct) throws CommonException {
		SystemUtil.releaseReflectionLimit();
		// 反射步骤 1
		Class managerClass = null;
		try {
			managerClass = Class.forName("com.common.sdk.rs232.RSServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		
		// 反射步骤 2
		Object objInstance = context.getSystemService("RS232");
		
		// 反射步骤 3
		Method method = null;
		try {
			// RsRead takes (int, int); len and ms are passed through as given.
			method = managerClass.getMethod("RsRead", new Class[] { int.class, int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}

		// 反射步骤 4
		try {
			// A null result from the service makes this method return null, not an empty list.
			byte[] received = (byte[])method.invoke(objInstance, len, ms);
			Log.d("tagg","rs_read result:"+StringUtil.toHexString(received));
			List<byte[]>result = null;
			if(received!=null)
			{
				result = new ArrayList<byte[]>();
				result.add(received);
			}
			// In direct mode the raw list is replaced: the new bytes are appended as hex to text
			// left from earlier reads, and decodeReceive returns only complete frames, possibly
			// none, keeping the tail for the next call.
			if(direct && received!=null)
			{
				buffer.append(StringUtil.toHexString(received));
				result = decodeReceive(buffer.toString());
			}
			return result;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			if(e.getTargetException().toString().contains("Timeout"))
				throw new TimeoutException();
			if(e.getTargetException().toString().contains("InvalidDeviceState"))
				throw new InvalidDeviceStateException();
			throw new CommonException();
		}
	}
	
	/**
	 * 串口配置函数，允许动态配置COM 参数
	 * 
	 * @exception com.common.apiutil.CommonException
	 */
	public synchronized byte[] RsConfig(Context context, int mode,byte bt0,byte bt1,byte bt2,byte bt3) throws CommonException {

		SystemUtil.releaseReflectionLimit();
		// 反射步骤 1
		Class managerClass = null;
		try {
			managerClass = Class.forName("com.common.sdk.rs232.RSServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}

		// 反射步骤 2
		Object objInstance = context.getSystemService("RS232");

		// 反射步骤 3
		Method method = null;
		try {
			// The signature is an int followed by four bytes; the service's byte array is returned
			// as is.
			method = managerClass.getMethod("RsConfig", new Class[] { int.class, byte.class,byte.class,byte.class,byte.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		
		// 反射步骤 4
		try {
			return (byte[]) method.invoke(objInstance, mode, bt0,bt1,bt2,bt3);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			if(e.getTargetException().toString().contains("Timeout"))
				throw new TimeoutException();
			if(e.getTargetException().toString().contains("InvalidDeviceState"))
				throw new InvalidDeviceStateException();
			throw new CommonException();
		}

	}

	
	/**
	 * Frames are cut at each even-offset "0D0A" and turned into bytes with StringUtil.toBytes.
	 * Example: "AA0D0ABB0D0A11" gives frames for "AA" and "BB" and leaves "11" pending. Text with
	 * no terminator yields an empty list and is stored whole.
	 */
	private List<byte[]>decodeReceive(String str)
	{
		List<byte[]>list = new ArrayList<byte[]>();
		while (findTerminator(str) >= 0) 
		{// split the strings after detect 0d0a
			// The search runs on hex text, so a match can straddle two bytes: "30D0A0" matches at
			// offset 1 though its bytes are 0x30,0xD0,0xA0. Only matches on an even offset are
			// taken as frame ends.
			int index = findTerminator(str);
			String substring = str.substring(0, index);// get the string needed, without the 0D0A at its end
			str = str.substring(index+4, str.length());// rearrange the left string, 4 is the hex length of 0x0d0a

			byte[] cmd = StringUtil.toBytes(substring);
			list.add(cmd);
		}

		// Writes into whichever StringBuffer the buffer field refers to now; Avrread points it at
		// avrBuffer during its call, so the remainder lands in that path's own store.
		buffer.setLength(0); 
		buffer.append(str);  // buffer will contain the chars left that are not yet split
		
		
		Log.d("tagg","buffer:"+buffer.toString());
		return list;
	}
	
	
	// Returns the first even hex offset of "0D0A" in str, or -1 if there is none.
	private static int findTerminator(String str)
	{
		// Each retry starts one character past an odd hit, so a later even match is still found.
		// Example: in "30D0A00D0A" the hit at 1 is skipped and 6 is returned, the real terminator
		// after bytes 0x30,0xD0,0xA0.
		int index = str.indexOf("0D0A");
		while (index >= 0 && index % 2 != 0)
			index = str.indexOf("0D0A", index + 1);
		return index;
	}
	
	// RS232 heating
	public synchronized int HeatConfig(Context context, int mode) throws CommonException {

		SystemUtil.releaseReflectionLimit();
		// 反射步骤 1
		Class managerClass = null;
		try {
			managerClass = Class.forName("com.common.sdk.rs232.RSServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}

		// 反射步骤 2
		Object objInstance = context.getSystemService("RS232");

		// 反射步骤 3
		Method method = null;
		try {
			// HeatConfig takes a single int mode.
			method = managerClass.getMethod("HeatConfig", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		
		// 反射步骤 4
		try {
			// The returned object is unboxed as an Integer to give the int result.
			return (int) method.invoke(objInstance, mode);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			if(e.getTargetException().toString().contains("Timeout"))
				throw new TimeoutException();
			if(e.getTargetException().toString().contains("InvalidDeviceState"))
				throw new InvalidDeviceStateException();
			throw new CommonException();
		}

	}
	
	/**
	 * Same flow and error mapping as rs_write, but reaches the service's AvrWrite method.
	 */
	public synchronized void Avrwrite(Context context, byte[] data, int size) throws CommonException {
		
		SystemUtil.releaseReflectionLimit();
		// 反射步骤 1
		Class managerClass = null;
		try {
			managerClass = Class.forName("com.common.sdk.rs232.RSServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}

		// 反射步骤 2
		Object objInstance = context.getSystemService("RS232");

		// 反射步骤 3
		Method method = null;
		try {
			method = managerClass.getMethod("AvrWrite", new Class[] {byte[].class, int.class});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		
		// 反射步骤 4
		try {
			method.invoke(objInstance, data, size);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			if(e.getTargetException().toString().contains("Timeout"))
				throw new TimeoutException();
			if(e.getTargetException().toString().contains("InvalidDeviceState"))
				throw new InvalidDeviceStateException();
			throw new CommonException();
		}

	}
	
	/**
	 * Delegates with direct false, leaving avrBuffer untouched.
	 */
	public synchronized List<byte[]> Avrread(Context context, int len, int ms) throws CommonException {
		return Avrread(context,len,ms,false);
	}
	
	
	/**
	 * Same flow as rs_read(direct) but calls AvrRead. It keeps its own pending data in avrBuffer.
	 */
	public synchronized List<byte[]> Avrread(Context context, int len, int ms, boolean direct) throws CommonException {
		SystemUtil.releaseReflectionLimit();
		// 反射步骤 1
		Class managerClass = null;
		try {
			managerClass = Class.forName("com.common.sdk.rs232.RSServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		
		// 反射步骤 2
		Object objInstance = context.getSystemService("RS232");
		
		// 反射步骤 3
		Method method = null;
		try {
			method = managerClass.getMethod("AvrRead", new Class[] { int.class, int.class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}

		// 反射步骤 4
		try {
			byte[] received = (byte[])method.invoke(objInstance, len, ms);
			Log.d("tagg","rs_read result:"+StringUtil.toHexString(received));
			List<byte[]>result = null;
			if(received!=null)
			{
				result = new ArrayList<byte[]>();
				result.add(received);
			}
			if(direct && received!=null)
			{
				// decodeReceive works on the buffer field, so the field is pointed at avrBuffer
				// for the call and restored in finally even if decoding throws. This keeps
				// rs_read's pending text apart from this path's. rs_read is synchronized on the
				// same instance, so it cannot run during the swap.
				StringBuffer rsBuffer = buffer;
				buffer = avrBuffer;
				try {
					buffer.append(StringUtil.toHexString(received));
					result = decodeReceive(buffer.toString());
				} finally {
					buffer = rsBuffer;
				}
			}
			return result;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			if(e.getTargetException().toString().contains("Timeout"))
				throw new TimeoutException();
			if(e.getTargetException().toString().contains("InvalidDeviceState"))
				throw new InvalidDeviceStateException();
			throw new CommonException();
		}
	}
	
	
	/**
	 * Holds hex text of bytes received in direct mode that have not yet ended with "0D0A". It is
	 * used by rs_read; Avrread keeps its own pending data in avrBuffer.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * Pending hex text for Avrread in direct mode, reached only through the swap in Avrread and by
	 * closeReader.
	 */
	private StringBuffer avrBuffer = new StringBuffer();
	
	/**
	 * Both buffers are already set by their field initializers, so the body only calls
	 * SystemUtil.releaseReflectionLimit.
	 */
	public RSReader()
	{
		SystemUtil.releaseReflectionLimit();
		
	}

}
