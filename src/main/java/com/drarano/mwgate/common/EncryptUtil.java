/*
 * Produces the per-request pwd field, which differs between timestamps; if MD5 fails it gives
 * null.
 */
package com.drarano.mwgate.common;

import com.drarano.mwgate.smsutil.MD5;

/**
 * 密码加密
 */
public class EncryptUtil {
	/**
	 * 加密密码:账号+00000000+密码+时间戳的MD5
	 * @return 加密后的密码,失败返回null
	 */
	public String encryptPwd(String userid, String pwd, String timestamp) {
		return MD5.getMD5(userid + "00000000" + pwd + timestamp);
	}
}
