/*
 * Writes a copy of a file in which one chosen byte segment is replaced by its DESede CBC
 * ciphertext, preceded by a header. The output layout is: a 4-byte little-endian length of the
 * serialized SignInfo, then the SignInfo bytes, which record the segment start and the ciphertext
 * length. After that come the plaintext before the segment, the ciphertext, and the plaintext
 * after it. getCryptoLength chooses the segment and writeTo copies byte ranges.
 */
package com.midero.uclass.shareatt;

import com.enterprisedt.util.debug.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil
{
	private final static String Algorithm="DESede/CBC/PKCS7Padding"; 
	
	static Logger logger = Logger.getLogger("u3");
	
	public static void encrypt(final String srcFilePath,SignInfo signInfo,OutputStream dest)
	{
		RandomAccessFile src=null;//加密文件必须能随机读
		ByteArrayOutputStream choiceStream=null;
		try
		{
			src=new RandomAccessFile(srcFilePath, "r");
			long len=src.length();
			
			Tuple tuple=getCryptoLength(len);
			
			choiceStream=new ByteArrayOutputStream();
			// Only the chosen segment is buffered in memory. That is the whole file when it is
			// under 1 MiB, otherwise at most 100000 bytes.
			writeTo(src, choiceStream, tuple.p,tuple.v);
			
			//DESede
			byte[] keyBytes = ONE_KEY.getBytes("utf-8");   
		    byte[] toKey = new byte[24];   
		    byte [] iv=new byte[8];   
		    System.arraycopy(keyBytes, 0, toKey, 0, toKey.length);   
		    byte[] fromIV=reverseByte(keyBytes);   
		    System.arraycopy(fromIV, 0, iv, 0, iv.length);   
		    
    		Cipher c1 = null;
    		SecretKey deskey = null;
    		System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    		try
    		{  
    			deskey = new SecretKeySpec(toKey, "DESede");  
    			c1 = Cipher.getInstance("DESede/CBC/PKCS7Padding", "BC");
    			IvParameterSpec IV = new IvParameterSpec(iv);  
    			c1.init(Cipher.ENCRYPT_MODE, deskey,IV);  
    		}
    		catch(Exception e ){
    			System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
    			deskey = new SecretKeySpec(toKey, "DESede");  
    			c1 = Cipher.getInstance("DESede/CBC/PKCS7Padding", "BC");
    			IvParameterSpec IV = new IvParameterSpec(iv);  
    			c1.init(Cipher.ENCRYPT_MODE, deskey,IV);  
    		}
		    
		    byte[] buffer=choiceStream.toByteArray();
		    
		    logger.info("加密前内容长度:" + buffer.length);
		    // With PKCS7 padding the ciphertext is rounded up to the next multiple of 8, and a
		    // whole block is added when the length is already a multiple. For example, 100000
		    // plaintext bytes give 100008.
		    byte[] result=c1.doFinal(buffer);
		    logger.info("加密后内容长度:" + result.length);
		    
		    // Position and length must be set before serialize so the header records where the
		    // ciphertext sits and how long it is.
		    signInfo.setPosition(tuple.p);
		    logger.info("加密起始位置:" + tuple.p);
		    signInfo.setLength(result.length);
		    
		    byte[] signData=signInfo.serialize();
		    logger.info("签名内容长度:" + signData.length);
		    
		    // The header length is written little-endian, e.g. 300 becomes bytes 0x2C, 0x01, 0x00,
		    // 0x00.
		    byte[] check=int2bytes(signData.length);
			dest.write(check,0,check.length);
			dest.write(signData,0,signData.length);
			
			
			// Rewinding is required before every writeTo, because writeTo skips forward from the
			// current file pointer rather than seeking to an absolute offset.
			src.seek(0);
			writeTo(src, dest, 0, tuple.p);
			
			dest.write(result,0,result.length);
			
			long position = tuple.p + tuple.v;
			src.seek(0);
			// Copies the bytes after the segment. For files under 1 MiB the position equals the
			// file length, so the count is 0 and nothing is copied.
			writeTo(src,dest,position,position==0?0:(len-position));
			dest.flush();
		}
		catch(Exception e)
		{
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII");
			logger.error(e.toString(), e);
			// src and the buffer are closed in finally, but dest is left open for the caller.
			throw new RuntimeException(e);
		}
		finally
		{
			if (src!=null)
			{
				try{ src.close();}catch(Exception e){};
			}
			if (choiceStream!=null)
			{
				try{ choiceStream.close();}catch(Exception e){};
			}
		}
	}
	
	private static byte[] int2bytes(int num) 
	{
        byte[] byteNum = new byte[4];        
        byteNum[0] = (byte) (num & 0xff);
        byteNum[1] = (byte) ((num & 0xff00) >> 8);
        byteNum[2] = (byte) ((num & 0xff0000) >> 16);
        byteNum[3] = (byte)((num & 0xff000000)>>24);
        return byteNum;
    }
	
	private static byte[] reverseByte(byte b[])
    {
        byte temp[] = new byte[b.length];
        for(int i = 0; i < b.length; ++i)
            temp[i] = b[b.length - 1 - i];

        return temp;
    }
	
	
	/**
	 * Skips start bytes from the current pointer and then copies len bytes in 4096-byte chunks. A
	 * zero length returns before skipping anything.
	 */
	private static void writeTo(RandomAccessFile src,OutputStream dest,long start,long len)
		throws IOException
	{
		if(len == 0)
            return;
		
		byte buffer[] = new byte[4096];
		src.skipBytes((int)start);
		for (long avl=len;avl>0;)
		{
			int l=src.read(buffer,0,(int)(Math.min(4096, avl)));
			avl-=l;
			dest.write(buffer,0,l);
		}
	}
	
	/**
	 * Files under 1 MiB are encrypted whole from offset 0, and both of the first branches do the
	 * same. From 1 MiB up to 2 GiB, a random start in [0, length) is chosen with a length of
	 * 100000 (decimal, not 100 KiB), shortened so the last byte stays plain. For example, a
	 * 2000000-byte file with start 1950000 gets 2000000 - 1950000 - 1 = 49999 bytes. At 2 GiB and
	 * above, the start is below Integer.MAX_VALUE - 100000, so the length is always 100000.
	 */
	private static Tuple getCryptoLength(long fileLength)
	{
		long MB1 = 1024 * 1024;
		long _2G = 2048 * MB1;
		int MBCRYPT = 100*1000;
		Tuple tuple=new Tuple();
		
		Random rand = new Random();
		
		if (fileLength < MBCRYPT)
		{
			tuple.p=0;
			tuple.v=(int)fileLength;
		}
		else if(fileLength<MB1)
		{
			tuple.p=0;
			tuple.v=(int)fileLength;
		}
		else if (fileLength < _2G )
		{
			int beginPos = rand.nextInt((int) fileLength);
			int len;
			if (beginPos + MBCRYPT < fileLength) {
				len = MBCRYPT;
			} else {
				len = (int) (fileLength - beginPos - 1);
			}
			tuple.p=beginPos;
			tuple.v=len;
		}
		else
		{
			int beginPos = rand.nextInt(Integer.MAX_VALUE - MBCRYPT);
			int len;
			if (beginPos + MBCRYPT < fileLength) {
				len = MBCRYPT;
			} else {
				len = (int) (fileLength - beginPos - 1);
			}
			tuple.p=beginPos;
			tuple.v=len;
		}
		return tuple;
	}
	
	
	// 前24字节作密钥，倒序后的前8字节作IV
	public static String ONE_KEY = "ENCRYPTION_KEY_PLACEHOLDER_0000";
}
