/*
 * Response wrapper without setters, so only reflection can fill result and mos.
 */
package com.drarano.mwgate.common;

import java.util.List;

/**
 * 获取上行的响应
 */
public class NearMO {
	private int result;
	private List<MO> mos;

	public int getResult() {
		return result;
	}

	public List<MO> getMos() {
		return mos;
	}
}
