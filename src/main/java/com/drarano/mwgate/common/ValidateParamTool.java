/*
 * Checks messages before sending and returns 0 or the negative StaticValue code of the first
 * failed rule. The single, batch, mixed and template checks share validateMessage, which changes
 * the Message in place by normalizing userid and setting timestamp. The personalized check only
 * reads the MultiMt list.
 */
package com.drarano.mwgate.common;

import com.drarano.mwgate.smsutil.SmsSendBiz;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 请求参数校验
 */
public class ValidateParamTool {

	/**
	 * 校验账号,非空且非空白
	 */
	public static boolean validateUserId(String userid) {
		return !isBlank(userid);
	}

	/**
	 * 校验密码,非空且非空白
	 */
	public static boolean validatePwd(String pwd) {
		return !isBlank(pwd);
	}

	/**
	 * 校验单条发送和相同内容群发的参数,并设置时间戳
	 * @return 0为合法,否则为错误码
	 */
	public static int validateParams(Message message, StringBuffer sb, SmsSendBiz sendBiz, SimpleDateFormat sdf) {
		return validateMessage(message, sdf, true);
	}

	/**
	 * 校验混合发送的参数,与相同内容群发相同
	 * @return 0为合法,否则为错误码
	 */
	public static int validateParamsMixed(Message message, StringBuffer sb, SmsSendBiz sendBiz, SimpleDateFormat sdf) {
		return validateParams(message, sb, sendBiz, sdf);
	}

	/**
	 * 校验模板发送的参数,模板编号必填,内容(模板参数)可为空
	 * @return 0为合法,否则为错误码
	 */
	public static int validateTempLateParams(Message message, StringBuffer sb, SmsSendBiz sendBiz, SimpleDateFormat sdf) {
		// Tested before userid, so a message lacking tmplid gets ERROR_300005 whatever else is
		// wrong.
		if (isBlank(message.getTmplid())) {
			return StaticValue.ERROR_300005;
		}
		return validateMessage(message, sdf, false);
	}

	/**
	 * 校验个性化群发的参数:列表非空,每条一个手机号且内容非空
	 * @return 0为合法,否则为错误码
	 */
	public static int validateParams(List<MultiMt> multimt, StringBuffer sb, SmsSendBiz sendBiz, SimpleDateFormat sdf) {
		if (multimt == null || multimt.isEmpty()) {
			return StaticValue.ERROR_300003;
		}
		for (MultiMt mt : multimt) {
			// One number per entry: 13800138000,13900139000 fails here even though batch mobiles
			// allow it.
			if (mt.getMobile() == null || !mt.getMobile().matches("\\d+")) {
				return StaticValue.ERROR_300003;
			}
			if (isBlank(mt.getContent())) {
				return StaticValue.ERROR_300004;
			}
		}
		return 0;
	}

	/**
	 * 校验账号、手机号和内容,账号去空格转大写,设置时间戳
	 */
	private static int validateMessage(Message message, SimpleDateFormat sdf, boolean needContent) {
		if (!validateUserId(message.getUserid())) {
			return StaticValue.ERROR_300001;
		}
		// Runs before the other checks, so " j10001 " becomes "J10001" in place even when mobile
		// or content then fails.
		message.setUserid(message.getUserid().trim().toUpperCase());
		// Digits joined by single commas: a trailing comma, a space or 1390013900a gives
		// ERROR_300003.
		if (message.getMobile() == null || !message.getMobile().matches("\\d+(,\\d+)*")) {
			return StaticValue.ERROR_300003;
		}
		if (needContent && isBlank(message.getContent())) {
			return StaticValue.ERROR_300004;
		}
		// Set only after every check passes, in the caller's sdf pattern.
		message.setTimestamp(sdf.format(Calendar.getInstance().getTime()));
		return 0;
	}

	private static boolean isBlank(String str) {
		return str == null || "".equals(str.trim());
	}
}
