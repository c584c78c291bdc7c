/*
 * Pairs a reusable CloseableHttpClient with the ip:port it targets; SmsSendBiz keeps one per
 * userid in connMap and swaps in a new one on failover.
 */
package com.drarano.mwgate.common;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 一个账号的长连接:跨调用保持的HttpClient和它连接的地址
 */
public class ConnObject {
	private CloseableHttpClient httpClient;
	/** 连接的地址,ip:port */
	private String ipAndPort;

	public ConnObject(CloseableHttpClient httpClient, String ipAndPort) {
		this.httpClient = httpClient;
		this.ipAndPort = ipAndPort;
	}

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	public String getIpAndPort() {
		return ipAndPort;
	}
}
