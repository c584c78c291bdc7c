package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.EncryptUtil;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.StaticValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 向网关发送短信和查询请求
 */
public class SmsSendBiz {
	/** 发送命令,下标为命令编号:1单条 2相同内容群发 3个性化群发 4混合发送 5模板发送 */
	private static final String[] SEND_COMMANDS = { null, "single_send", "batch_send", "multi_send", "mixed_send",
			"template_send" };
	/** 查询命令,下标为命令编号:4上行 5状态报告 6余额 */
	private static final String[] QUERY_COMMANDS = { null, null, null, null, "get_mo", "get_rpt", "get_balance" };

	/**
	 * 长连接发送短信
	 * @return 0为成功,响应写入sb;否则为错误码
	 */
	public int sendSmsByKeepAlive(int cmd, Message message, StringBuffer sb, Map<String, ConnObject> connMap) {
		// cmd indexes SEND_COMMANDS, so 2 gives batch_send, and a cmd above 5 throws
		// ArrayIndexOutOfBoundsException before any request. QUERY_COMMANDS works the same way,
		// with 6 giving get_balance.
		return request(SEND_COMMANDS[cmd], message, sb, connMap, null);
	}

	/**
	 * 短连接发送短信
	 * @return 0为成功,响应写入sb;否则为错误码
	 */
	public int sendSmsByNotKeepAlive(int cmd, Message message, StringBuffer sb, Map<String, String> availIpMap) {
		return request(SEND_COMMANDS[cmd], message, sb, null, availIpMap);
	}

	/**
	 * 长连接获取上行、状态报告或余额
	 * @return 0为成功,响应写入sb;否则为错误码
	 */
	public int getMoRptFeeByKeepAlive(int cmd, Message message, StringBuffer sb, Map<String, ConnObject> connMap) {
		return request(QUERY_COMMANDS[cmd], message, sb, connMap, null);
	}

	/**
	 * 短连接获取上行、状态报告或余额
	 * @return 0为成功,响应写入sb;否则为错误码
	 */
	public int getMoRptFeeByNotKeepAlive(int cmd, Message message, StringBuffer sb, Map<String, String> availIpMap) {
		return request(QUERY_COMMANDS[cmd], message, sb, null, availIpMap);
	}

	/**
	 * 加密密码后请求网关,地址不可用时检测备地址并重发一次
	 * @param connMap 长连接时为账号的连接,短连接时为null
	 * @param availIpMap 短连接时为账号的可用地址
	 */
	private int request(String command, Message message, StringBuffer sb, Map<String, ConnObject> connMap,
			Map<String, String> availIpMap) {
		// Used as given, so it must already match the registered key; " j10001 " would not find
		// "J10001".
		String userid = message.getUserid();
		Account account = ConfigManager.accountMap.get(userid);
		if (account == null) {
			Logger.getSingleton().info("账号[" + userid + "]未注册");
			return StaticValue.ERROR_300001;
		}

		// Hashes the message's timestamp, which is also sent as a form field, so the message must
		// be stamped before this call.
		String pwd = new EncryptUtil().encryptPwd(userid, account.getPassword(), message.getTimestamp());
		if (pwd == null) {
			return StaticValue.ERROR_300010;
		}
		message.setPwd(pwd);

		ConnObject conn = null;
		String ipAndPort = null;
		if (connMap != null) {
			// The first call for a userid opens a client on the primary address; later calls reuse
			// the stored one, which after a failover targets the backup.
			conn = connMap.computeIfAbsent(userid, k -> new ConnObject(HttpClients.createDefault(), account.getIpAndPort()));
			ipAndPort = conn.getIpAndPort();
		} else {
			ipAndPort = availIpMap.get(userid);
			if (ipAndPort == null) {
				ipAndPort = account.getIpAndPort();
			}
		}

		// null means the request threw or the status was not 200; any 200 body counts as success
		// here, even one carrying a gateway error code.
		String resp = post(conn, ipAndPort, command, message);
		if (resp == null) {
			// 地址不可用,检测备地址
			String bakIp = new CheckAccount().checkAddress(account);
			if (bakIp == null) {
				return StaticValue.ERROR_310099;
			}
			if (conn != null) {
				// Closes the client on the failed address before storing its replacement, so that
				// client is not reused.
				HttpClientUtils.closeQuietly(conn.getHttpClient());
				conn = new ConnObject(HttpClients.createDefault(), bakIp);
				connMap.put(userid, conn);
			} else {
				availIpMap.put(userid, bakIp);
			}
			// Only one retry; if it also fails, the map still holds the backup for the next call.
			resp = post(conn, bakIp, command, message);
			if (resp == null) {
				return StaticValue.ERROR_310099;
			}
		}
		// Appends, so a reused buffer keeps earlier text ahead of this response.
		sb.append(resp);
		return 0;
	}

	/**
	 * 以POST方式发送请求,请求参数取自消息的各非空属性
	 * @param conn 长连接,为null时使用短连接
	 * @return 响应内容,请求失败或响应码不是200时返回null
	 */
	private String post(ConnObject conn, String ipAndPort, String command, Message message) {
		// A short-connection client is closed in the finally block, while a keep-alive client
		// stays open for reuse.
		CloseableHttpClient httpClient = conn != null ? conn.getHttpClient() : HttpClients.createDefault();
		HttpPost httpPost = new HttpPost("http://" + ipAndPort + ConfigManager.REQUEST_PATH + command);
		try {
			List<NameValuePair> nv = new ArrayList<NameValuePair>();
			// Field names become parameter names, so renaming a Message field renames its
			// parameter; a packid of 1 is sent as "1".
			for (Field field : Message.class.getDeclaredFields()) {
				field.setAccessible(true);
				Object value = field.get(message);
				if (value != null) {
					nv.add(new BasicNameValuePair(field.getName(), String.valueOf(value)));
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nv, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == 200) {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
			Logger.getSingleton().info("请求网关地址[" + ipAndPort + "]失败,响应码:" + status);
		} catch (Exception e) {
			Logger.getSingleton().error(e, "请求网关地址[" + ipAndPort + "]失败！");
		} finally {
			httpPost.releaseConnection();
			if (conn == null) {
				HttpClientUtils.closeQuietly(httpClient);
			}
		}
		return null;
	}
}
