/*
 * One personalized-send entry; ValidateParamTool requires mobile to be a single all-digit number
 * and content to be non-blank, and the list travels as JSON in Message.multimt.
 */
package com.drarano.mwgate.common;

/**
 * 个性化群发的一条:手机号、内容和自定义流水号
 */
public class MultiMt {
	private String mobile;
	private String content;
	private String custid;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCustid() {
		return custid;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}
}
