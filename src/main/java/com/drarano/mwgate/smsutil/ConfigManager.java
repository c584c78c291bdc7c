package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置:账号信息、请求路径和过滤标志
 */
public class ConfigManager {
	/** 账号信息,以账号为键,由调用方注册 */
	public static Map<String, Account> accountMap = new ConcurrentHashMap<String, Account>();

	/** 网关请求路径,其后拼接命令名 */
	public static final String REQUEST_PATH = "/sms/v2/std/";

	/** 客户标识过滤标志 */
	public static int NEED_CUSID_FILTER = 0;
	/** 号码加内容过滤标志 */
	public static int NEED_PHONE_CONTENT_FILTER = 0;
	/** 号码次数过滤标志 */
	public static int NEED_PHONE_FILTER = 0;
}
