/*
 * Builds a SignInfo header for a resource and hands it, with a source file path, to
 * EncryptUtil.encrypt, which writes the encrypted output. The overloads differ in whether the
 * destination is a caller's stream or a file opened here, and in how failures are reported.
 * createSignInfo fills a fresh id from getUUID, and constant values fill most other fields.
 */
package com.midero.uclass.shareatt;

import com.enterprisedt.util.debug.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

public class BookEncryptUtil
{
	static Logger logger = Logger.getLogger("u3");
	
	/**
	 * A RuntimeException from EncryptUtil propagates to the caller. dest is neither flushed beyond
	 * what encrypt does nor closed here, so it stays owned by the caller.
	 */
	public static void encrypt(String srcFilePath,String resId,String resType,String resName,OutputStream dest,int creator)
	{
		SignInfo signInfo=createSignInfo(resId,resType,resName,creator);
		EncryptUtil.encrypt(srcFilePath, signInfo, dest);
		return;
	}
	
	public static  void encrypt(InputStream srcStream,String resId,String resType,String resName,OutputStream dest,int creator)
	{
		try
		{
			SignInfo signInfo=createSignInfo(resId,resType,resName,creator);
		
			String srcFilePath="";// 输入流本身不被读取，只会被关闭
			EncryptUtil.encrypt(srcFilePath, signInfo, dest);
			return;
		}
		finally
		{
			if (srcStream!=null)
			{
				try{ srcStream.close();}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Errors are logged and not rethrown, so with a void return the caller cannot tell success
	 * from failure. Both streams are closed here either way.
	 */
	public static void encrypt(InputStream srcStream,String resId,String resType,String resName,String destFilePath,int creator)
	{
		FileOutputStream dest=null;
		try
		{
			String srcFilePath="";// 输入流本身不被读取，只会被关闭
			SignInfo signInfo=createSignInfo(resId,resType,resName,creator);
			dest=new FileOutputStream(destFilePath);
			EncryptUtil.encrypt(srcFilePath, signInfo, dest);
			
			return;
		}
		catch(Exception e)
		{
			logger.error("encrypt res error,id="+resId, e);
		}
		finally
		{
			if (srcStream!=null)
			{
				try{ srcStream.close();}catch(Exception e){}
			}
			if (dest!=null)
			{
				try{ dest.close();}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Returns true only when encryption finished. On failure it logs and returns false, and
	 * whatever was already written to destFilePath stays on disk.
	 */
	public static boolean encrypt(String srcFilePath,String resId,String resType,String resName,String destFilePath,int creator)
	{
		FileOutputStream dest=null;
		try
		{
			SignInfo signInfo=createSignInfo(resId,resType,resName,creator);
			dest=new FileOutputStream(destFilePath);
			EncryptUtil.encrypt(srcFilePath, signInfo, dest);
			return true;
		}
		catch(Exception e)
		{
			logger.error("encrypt res error,id="+resId, e);
		}
		finally
		{			
			if (dest!=null)
			{
				try{ dest.close();}catch(Exception e){}
			}
		}
		return false;
	}
		
	
	private static SignInfo createSignInfo(String resId,String resType,String resName,int creator)
	{
		SignInfo signInfo=new SignInfo();
		// Both timestamps are taken from separate new Date() calls at creation time, so they are
		// equal or differ by a few milliseconds.
		signInfo.setBeginDateTime(new Date());
		signInfo.setEndDateTime(new Date());
		signInfo.setCryptoVersion("3");
		signInfo.setID(getUUID());
		signInfo.setResPlatformID(resId);
		
		signInfo.setResMainTyp(resType);
		
		signInfo.setResName(resName);	
		
		signInfo.setResVersion("");
		signInfo.setUserPlatformID(String.valueOf(creator));
		signInfo.setUserAccount("demoroot");
		signInfo.setRegionPlatformID("");
		signInfo.setOrgPlatformID("1");
		signInfo.setRegionPlatformID("");
		signInfo.setRegionName("");
		signInfo.setKey("");
		signInfo.setOrgName("示例机构");
		signInfo.setResSubType("同步资源");
		return signInfo;
	}
	
	
	/**
	 * Turns the 36-character random UUID text into 32 hex characters by removing its four hyphens.
	 */
	public synchronized static String getUUID() 
	{
		//去掉“-”符号
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
}
