/*
 * One delivery report with getters only, so its fields are filled by reflection; the tests match
 * its msgid against the msgid in the send response.
 */
package com.drarano.mwgate.common;

/**
 * 一条状态报告
 */
public class RPT {
	private Long msgid;
	private String custid;
	private String mobile;
	private Integer status;
	private String errcode;
	private String rtime;

	public Long getMsgid() {
		return msgid;
	}

	public String getCustid() {
		return custid;
	}

	public String getMobile() {
		return mobile;
	}

	public Integer getStatus() {
		return status;
	}

	public String getErrcode() {
		return errcode;
	}

	public String getRtime() {
		return rtime;
	}
}
