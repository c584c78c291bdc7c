/*
 * One uplink message whose msgid, mobile and rtime have no setters, so only reflection fills them;
 * content can be replaced after decoding.
 */
package com.drarano.mwgate.common;

/**
 * 一条上行短信,内容由getMo解码
 */
public class MO {
	private Long msgid;
	private String mobile;
	private String content;
	private String rtime;

	public Long getMsgid() {
		return msgid;
	}

	public String getMobile() {
		return mobile;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRtime() {
		return rtime;
	}
}
