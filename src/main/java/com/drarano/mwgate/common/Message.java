/*
 * Carries both send and query parameters. SmsSendBiz.post turns every non-null field into a form
 * parameter named after the field, so field names are the wire names and adding a field adds a
 * parameter. Numbers use Long and Integer so that unset values stay null and are left out. Callers
 * set the content fields, validation fills timestamp and SmsSendBiz.request fills pwd.
 */
package com.drarano.mwgate.common;

/**
 * 请求消息体,每个非空属性作为一个表单参数发送
 */
public class Message {
	/** 账号 */
	private String userid;
	/** 加密后的密码 */
	private String pwd;
	/** 时间戳,格式MMddHHmmss */
	private String timestamp;
	/** 手机号,多个以逗号分隔 */
	private String mobile;
	/** 短信内容 */
	private String content;
	/** 自定义流水号 */
	private String custid;
	/** 模板编号 */
	private String tmplid;
	/** 批次号 */
	private Long packid;
	/** 个性化群发内容,MultiMt列表的JSON */
	private String multimt;
	/** 每次获取的最大条数 */
	private Integer retsize;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * validateMessage stamps this value and request hashes it into pwd, so both values go out
	 * together in one form.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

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

	public String getTmplid() {
		return tmplid;
	}

	public void setTmplid(String tmplid) {
		this.tmplid = tmplid;
	}

	public Long getPackid() {
		return packid;
	}

	public void setPackid(Long packid) {
		this.packid = packid;
	}

	public String getMultimt() {
		return multimt;
	}

	public void setMultimt(String multimt) {
		this.multimt = multimt;
	}

	public Integer getRetsize() {
		return retsize;
	}

	public void setRetsize(Integer retsize) {
		this.retsize = retsize;
	}
}
