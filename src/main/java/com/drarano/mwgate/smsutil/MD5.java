/*
 * %02x prints every byte as two digits, so 16 bytes make 32 characters and 0x0a gives 0a; a null
 * argument fails in getBytes, is logged and gives null.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Logger;

import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5 {
	/**
	 * 取字符串UTF-8字节的MD5
	 * @return 小写十六进制串,失败返回null
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			Logger.getSingleton().error(e, "MD5加密失败！");
			return null;
		}
	}
}
