/*
 * Stand-in for the SMS gateway server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the gateway commands the library sends, from the accounts and waiting MOs of a
 * plain-text data file (see stubs/gateway.txt). It delivers no SMS: each number sent is printed
 * as one line, and a delivery report is queued for it.
 *
 * java -cp <the build's dependency jars> stubs/GatewayStub.java PORT DATAFILE
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayStub {
	private static final String REQUEST_PATH = "/sms/v2/std/";

	/** 账号,以账号为键 */
	private Map<String, Account> accounts = new HashMap<String, Account>();
	private long nextMsgid = 1;

	private static class Account {
		String userid;
		String password;
		int chargetype;
		int balance;
		String money;
		/** 待获取的上行 */
		Deque<JsonObject> mos = new ArrayDeque<JsonObject>();
		/** 待获取的状态报告 */
		Deque<JsonObject> rpts = new ArrayDeque<JsonObject>();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("网关替身已启动: 127.0.0.1:" + args[0]);
	}

	/**
	 * 读取数据文件,在127.0.0.1的端口上启动
	 * @param port 端口,0为任一空闲端口
	 */
	public static HttpServer start(int port, String dataFile) throws IOException {
		GatewayStub stub = new GatewayStub();
		// 账号: account 账号 密码 计费类型 余额 金额; 上行: mo 账号 手机号 内容
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 4);
			if ("account".equals(f[0])) {
				f = line.trim().split("\\s+");
				Account account = new Account();
				account.userid = f[1];
				account.password = f[2];
				account.chargetype = Integer.parseInt(f[3]);
				account.balance = Integer.parseInt(f[4]);
				account.money = f[5];
				stub.accounts.put(account.userid, account);
			} else if ("mo".equals(f[0])) {
				JsonObject mo = new JsonObject();
				mo.addProperty("msgid", stub.nextMsgid++);
				mo.addProperty("mobile", f[2]);
				mo.addProperty("content", URLEncoder.encode(f[3], "UTF-8"));
				mo.addProperty("rtime", now());
				stub.accounts.get(f[1]).mos.add(mo);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(REQUEST_PATH, stub::handle);
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		JsonObject reply;
		try {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			reply = answer(exchange.getRequestURI().getPath().substring(REQUEST_PATH.length()), form);
		} catch (Exception e) {
			reply = error(-100999, "请求处理失败:" + e);
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonObject answer(String command, Map<String, String> form) throws Exception {
		Account account = accounts.get(form.get("userid"));
		if (account == null) {
			return error(-100001, "账号不存在");
		}
		String pwd = account.userid + "00000000" + account.password + form.get("timestamp");
		byte[] digest = MessageDigest.getInstance("MD5").digest(pwd.getBytes(StandardCharsets.UTF_8));
		if (!String.format("%032x", new BigInteger(1, digest)).equals(form.get("pwd"))) {
			return error(-100002, "密码错误");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("result", 0);
		switch (command) {
		case "single_send":
		case "batch_send":
		case "mixed_send":
		case "template_send":
		case "multi_send":
			return send(command, account, form);
		case "get_balance":
			reply.addProperty("chargetype", account.chargetype);
			reply.addProperty("balance", account.balance);
			reply.addProperty("money", account.money);
			return reply;
		case "get_mo":
		case "get_rpt":
			String name = "get_mo".equals(command) ? "mos" : "rpts";
			Deque<JsonObject> queue = "get_mo".equals(command) ? account.mos : account.rpts;
			JsonArray list = new JsonArray();
			int retsize = Integer.parseInt(form.get("retsize"));
			while (list.size() < retsize && !queue.isEmpty()) {
				list.add(queue.poll());
			}
			if (list.size() == 0) {
				reply.addProperty(name, "");
			} else {
				reply.add(name, list);
			}
			return reply;
		default:
			return error(-100999, "未知命令:" + command);
		}
	}

	/**
	 * 发送:每个号码扣一条余额,排入一条状态报告,打印一行
	 */
	private JsonObject send(String command, Account account, Map<String, String> form) {
		String custid = form.get("custid") == null ? "" : form.get("custid");
		boolean isTemplate = "template_send".equals(command);
		if (isTemplate && form.get("tmplid") == null) {
			return error(-100003, "缺少tmplid");
		}
		List<JsonObject> mts = new ArrayList<JsonObject>();
		if ("multi_send".equals(command)) {
			if (form.get("multimt") == null) {
				return error(-100003, "缺少multimt");
			}
			for (JsonElement mt : JsonParser.parseString(form.get("multimt")).getAsJsonArray()) {
				mts.add(mt.getAsJsonObject());
			}
		} else if (form.get("mobile") != null) {
			for (String mobile : form.get("mobile").split(",")) {
				JsonObject mt = new JsonObject();
				mt.addProperty("mobile", mobile);
				mt.addProperty("content", form.get("content"));
				mt.addProperty("custid", custid);
				mts.add(mt);
			}
		}
		if (mts.isEmpty()) {
			return error(-100003, "缺少mobile");
		}
		for (JsonObject mt : mts) {
			if (text(mt, "mobile").isEmpty() || (!isTemplate && text(mt, "content").isEmpty())) {
				return error(-100003, "缺少mobile或content");
			}
		}
		if (account.balance < mts.size()) {
			return error(-100004, "余额不足");
		}
		account.balance -= mts.size();
		long msgid = nextMsgid++;
		for (JsonObject mt : mts) {
			String mobile = text(mt, "mobile");
			String content = text(mt, "content");
			System.out.println(command + " " + account.userid + " " + mobile + " msgid=" + msgid
					+ (isTemplate ? " tmplid=" + form.get("tmplid") : "") + " " + content);
			JsonObject rpt = new JsonObject();
			rpt.addProperty("msgid", msgid);
			rpt.addProperty("custid", text(mt, "custid"));
			rpt.addProperty("mobile", mobile);
			rpt.addProperty("status", 0);
			rpt.addProperty("errcode", "DELIVRD");
			rpt.addProperty("rtime", now());
			account.rpts.add(rpt);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("result", 0);
		reply.addProperty("msgid", msgid);
		reply.addProperty("custid", custid);
		return reply;
	}

	private static JsonObject error(int result, String desc) {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", result);
		reply.addProperty("desc", desc);
		return reply;
	}

	/**
	 * 取JSON对象的字符串属性,不存在或为null时为空串
	 */
	private static String text(JsonObject obj, String name) {
		JsonElement value = obj.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
