package com.drarano.mwgate.filter;

/**
 * 过滤类型
 */
public enum Filter {
	/** 客户标识过滤 */
	CUSTID,
	/** 号码加内容过滤 */
	PHONE_CONTENT,
	/** 号码次数过滤 */
	PHONE
}
