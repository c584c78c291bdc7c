/*
 * Holds one account's login and gateway addresses, and ConfigManager.accountMap stores it under
 * its userid. SmsSendBiz.request hashes the password into each request and tries ipAndPort first.
 * The tests show CheckAccount rewriting the backup list and the ip-to-domain map, and both
 * collections start empty.
 */
package com.drarano.mwgate.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号信息:账号、密码、主地址、备地址及备地址对应的域名
 */
public class Account {
	private String userid;
	private String password;
	/** 主地址,ip:port */
	private String ipAndPort;
	/** 备地址列表,ip:port,检测备地址时会被修改 */
	private List<String> ipAndPortBak = new ArrayList<String>();
	/** 备地址对应的域名,ip:port到domain:port,检测备地址时会被修改 */
	private Map<String, String> ipAndDomainBakMap = new HashMap<String, String>();

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpAndPort() {
		return ipAndPort;
	}

	public void setIpAndPort(String ipAndPort) {
		this.ipAndPort = ipAndPort;
	}

	/**
	 * Returns the live list, not a copy, so callers such as SmsUtilTest.register append backups
	 * through it.
	 */
	public List<String> getIpAndPortBak() {
		return ipAndPortBak;
	}

	public void setIpAndPortBak(List<String> ipAndPortBak) {
		this.ipAndPortBak = ipAndPortBak;
	}

	public Map<String, String> getIpAndDomainBakMap() {
		return ipAndDomainBakMap;
	}

	public void setIpAndDomainBakMap(Map<String, String> ipAndDomainBakMap) {
		this.ipAndDomainBakMap = ipAndDomainBakMap;
	}
}
