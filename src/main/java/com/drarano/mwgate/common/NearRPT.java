/*
 * Response wrapper without setters, so only reflection can fill result and rpts.
 */
package com.drarano.mwgate.common;

import java.util.List;

/**
 * 获取状态报告的响应
 */
public class NearRPT {
	private int result;
	private List<RPT> rpts;

	public int getResult() {
		return result;
	}

	public List<RPT> getRpts() {
		return rpts;
	}
}
