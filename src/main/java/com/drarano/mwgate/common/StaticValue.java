package com.drarano.mwgate.common;

/**
 * 常量定义,错误码为其编号的负数
 */
public class StaticValue {
	/** 账号不合法 */
	public static final int ERROR_300001 = -300001;
	/** 密码不合法 */
	public static final int ERROR_300002 = -300002;
	/** 手机号不合法 */
	public static final int ERROR_300003 = -300003;
	/** 短信内容不合法 */
	public static final int ERROR_300004 = -300004;
	/** 模板编号不合法 */
	public static final int ERROR_300005 = -300005;
	/** 密码加密失败 */
	public static final int ERROR_300010 = -300010;
	/** 上行mos参数不合法 */
	public static final int ERROR_300019 = -300019;
	/** 状态报告rpts参数不合法 */
	public static final int ERROR_300020 = -300020;
	/** 单条发送失败 */
	public static final int ERROR_310001 = -310001;
	/** 相同内容群发失败 */
	public static final int ERROR_310002 = -310002;
	/** 个性化群发失败 */
	public static final int ERROR_310003 = -310003;
	/** 获取上行失败 */
	public static final int ERROR_310004 = -310004;
	/** 获取状态报告失败 */
	public static final int ERROR_310005 = -310005;
	/** 查询余额失败,地址不可用 */
	public static final int ERROR_310006 = -310006;
	/** 模板发送失败 */
	public static final int ERROR_310016 = -310016;
	/** 请求失败 */
	public static final int ERROR_310099 = -310099;

	/** 检测地址时的连接超时(毫秒) */
	public static final int CHECK_HTTP_REQUEST_TIMEOUT = 5000;
	/** 检测地址时的响应超时(毫秒) */
	public static final int CHECK_HTTP_RESPONSE_TIMEOUT = 10000;

	/** 客户标识过滤标志 */
	public static final int STATIC_NEED_CUSTID_FILTER = 1;
	/** 号码加内容过滤标志 */
	public static final int STATIC_NEED_PC_FILTER = 1;
	/** 号码次数过滤标志 */
	public static final int STATIC_NEED_PHONE_FILTER = 1;
}
