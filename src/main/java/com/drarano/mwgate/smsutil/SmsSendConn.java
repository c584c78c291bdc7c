/*
 * Gives callers one entry point per SMS gateway operation: single, batch, personalised, mixed and
 * template sends, plus balance, uplink (MO), status-report (RPT) and remaining-quota queries. Each
 * public method validates its input through ValidateParamTool, builds a Message, and hands it to a
 * fresh SmsSendBiz together with a request-type number. The isKeepAlive flag, fixed at
 * construction, picks the keep-alive or the per-request path. The JSON reply is then parsed into
 * an int code, an output list or a Remains object. connMap and availIpMap live as long as this
 * object and are passed into every SmsSendBiz call, so connection and address state carries over
 * from call to call.
 */
package com.drarano.mwgate.smsutil;

import com.google.gson.Gson;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.NearMO;
import com.drarano.mwgate.common.NearRPT;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.Remains;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;
import com.drarano.mwgate.filter.CacheFilter;
import com.drarano.mwgate.filter.CacheFilterFactory;
import com.drarano.mwgate.filter.Filter;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SmsSendConn {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread that calls this connection object gets
	 * its own instance.
	 */
	private ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("MMddHHmmss"));
	/**
	 * Chooses between the two SmsSendBiz paths in every public method; it is set only by the
	 * constructor.
	 */
	private boolean isKeepAlive = true;
	/**
	 * Passed to every keep-alive send and query, so whatever SmsSendBiz stores here is reused by
	 * later calls on this object; a concurrent map because several threads may call the same
	 * instance.
	 */
	private Map<String, ConnObject> connMap = new ConcurrentHashMap<String, ConnObject>();
	/**
	 * Passed only on the non-keep-alive path, where it plays the same shared role as connMap.
	 */
	private Map<String, String> availIpMap = new ConcurrentHashMap<String, String>();
	/**
	 * Used to serialise the personalised-send list and to parse uplink and status-report replies
	 * into NearMO/NearRPT.
	 */
	private Gson gson = new Gson();

	/**
	 * The mode cannot change later, so a caller needing both modes must hold two instances.
	 */
	public SmsSendConn(boolean isKeepAlive) {
		this.isKeepAlive = isKeepAlive;
	}

	/**
	 * Returns 0 on success and appends "mobile,custid,msgid" to sb; any failure code comes from
	 * validation, the network layer or the reply's "result" field.
	 */
	public int singleSend(Message message, StringBuffer sb) {
		// Both start at the same error code so the catch block can tell whether the network step
		// succeeded and whether the reply was parsed yet.
		int result = StaticValue.ERROR_310001;
		int networkst = StaticValue.ERROR_310001;

		try {
			// 网关数据校验模块
			SmsSendBiz sendBiz = new SmsSendBiz();
			// A nonzero result stops the call before anything is sent; sb is passed in as well, so
			// validation can write into it.
			int validResult = ValidateParamTool.validateParams(message, sb, sendBiz, sdf.get());

			if (validResult != 0) {
				return validResult;
			}

			StringBuffer buffer = new StringBuffer("");
			// 短信发送模块
			if (isKeepAlive) {
				// The first argument (1 here) differs per public method and tells SmsSendBiz which
				// operation to perform; the raw reply is written into buffer.
				networkst = sendBiz.sendSmsByKeepAlive(1, message, buffer, connMap);
			} else {
				networkst = sendBiz.sendSmsByNotKeepAlive(1, message, buffer, availIpMap);
			}

			if (networkst != 0) {
				return networkst;
			}

			String msg = buffer.toString();
			String custid = "";

			// An empty or blank reply after a successful network step counts as success, with
			// nothing appended to sb.
			if (msg != null && !"".equals(msg.trim())) {
				JSONObject respJson = (JSONObject) JSONValue.parse(msg);
				// String.valueOf is used so a numeric JSON value (a Long) and a string value both
				// parse; a missing field becomes "null" and throws, which lands in the catch.
				result = Integer.parseInt(String.valueOf(respJson.get("result")));

				if (result == 0) {
					Long msgid = (Long) respJson.get("msgid");
					custid = (String) respJson.get("custid");
					// The whole mobile field is appended, commas included, unlike the group sends,
					// which append only the first number.
					sb.append(message.getMobile() + "," + custid + "," + msgid);
				}

			} else {
				result = 0;
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "单条发送接口失败！");

			// If the request went out (networkst 0) but parsing failed before result was set, the
			// send is reported as successful, e.g. a reply of {"msgid":5} with no "result" key
			// returns 0.
			if (networkst == 0 && result == StaticValue.ERROR_310001) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Undoes setFilterCache(Message) for one message, using the same keys, so the two must stay in
	 * step.
	 */
	private void clearFilterCache(Message message) {
		// 客户标识过滤
		if (ConfigManager.NEED_CUSID_FILTER != StaticValue.STATIC_NEED_CUSTID_FILTER) {
			CacheFilter custIdFilter = CacheFilterFactory.createFilter(Filter.CUSTID);

			custIdFilter.invalidate(message.getCustid());
		}

		// Unlike the phone-count block below, this block and the customer-id block run when the
		// flag differs from its static value.
		if (ConfigManager.NEED_PHONE_CONTENT_FILTER != StaticValue.STATIC_NEED_PC_FILTER) {
			// 号码加内容过滤
			String[] mobiles = message.getMobile().split(",");
			CacheFilter contentFilter = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);

			for (String mobile : mobiles) {
				// Key is the mobile plus the MD5 of the content, the same key that setFilterCache
				// puts, so only an exact number-and-text pair is removed.
				contentFilter.invalidate(mobile + MD5.getMD5(message.getContent()));
			}
		}

		if (ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
			// 号码次数过滤
			String[] mobiles = message.getMobile().split(",");
			CacheFilter keywordFilter = CacheFilterFactory.createFilter(Filter.PHONE);

			for (String mobile : mobiles) {
				// The per-number counter is decremented in place; a number with no counter is
				// skipped rather than created.
				AtomicInteger count = (AtomicInteger) keywordFilter.get(mobile);

				if (count != null) {
					count.decrementAndGet();
				}

			}
		}
	}

	/**
	 * Records a message in the filter caches, splitting the comma-separated mobile field so each
	 * number gets its own content key and counter.
	 */
	private void setFilterCache(Message message) {
		// 客户标识过滤
		if (ConfigManager.NEED_CUSID_FILTER != StaticValue.STATIC_NEED_CUSTID_FILTER) {
			CacheFilter custIdFilter = CacheFilterFactory.createFilter(Filter.CUSTID);

			custIdFilter.put(message.getCustid(), message.getCustid());
		}

		if (ConfigManager.NEED_PHONE_CONTENT_FILTER != StaticValue.STATIC_NEED_PC_FILTER) {
			// 号码加内容过滤
			String[] mobiles = message.getMobile().split(",");
			CacheFilter contentFilter = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);

			for (String mobile : mobiles) {
				contentFilter.put(mobile + MD5.getMD5(message.getContent()), mobile + MD5.getMD5(message.getContent()));
			}
		}

		if (ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
			// 号码次数过滤
			String[] mobiles = message.getMobile().split(",");
			CacheFilter keywordFilter = CacheFilterFactory.createFilter(Filter.PHONE);

			for (String mobile : mobiles) {
				AtomicInteger count = (AtomicInteger) keywordFilter.get(mobile);

				if (count == null) {
					// The first use of a number stores 1 and later uses increment, e.g. two
					// messages to one number leave 2, and one clearFilterCache call brings it back
					// to 1.
					keywordFilter.put(mobile, new AtomicInteger(1));
				} else {
					count.incrementAndGet();
				}
			}
		}
	}

	/**
	 * Same flow as singleSend, but with request type 2 and its own error code ERROR_310002.
	 */
	public int batchSend(Message message, StringBuffer sb) {
		int result = StaticValue.ERROR_310002;
		int networkst = StaticValue.ERROR_310002;

		try {
			// 网关数据校验模块
			SmsSendBiz sendBiz = new SmsSendBiz();
			int validResult = ValidateParamTool.validateParams(message, sb, sendBiz, sdf.get());

			if (validResult != 0) {
				return validResult;
			}

			StringBuffer buffer = new StringBuffer("");
			// 短信发送模块
			if (isKeepAlive) {
				networkst = sendBiz.sendSmsByKeepAlive(2, message, buffer, connMap);
			} else {
				networkst = sendBiz.sendSmsByNotKeepAlive(2, message, buffer, availIpMap);
			}

			if (networkst != 0) {
				return networkst;
			}

			String msg = buffer.toString();
			String custid = "";

			if (msg != null && !"".equals(msg.trim())) {
				JSONObject respJson = (JSONObject) JSONValue.parse(msg);
				result = Integer.parseInt(String.valueOf(respJson.get("result")));

				if (result == 0) {
					Long msgid = (Long) respJson.get("msgid");
					custid = (String) respJson.get("custid");
					// Only the first number of the comma list goes into sb, e.g. "138xxx,139xxx"
					// yields "138xxx,custid,msgid".
					sb.append(message.getMobile().split(",")[0] + "," + custid + "," + msgid);
				}

			} else {
				result = 0;
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "相同内容群发接口失败！");

			if (networkst == 0 && result == StaticValue.ERROR_310002) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Each MultiMt carries its own number and content. They are validated as a list and then
	 * wrapped in a single Message whose multimt field is their JSON form.
	 */
	public int multiSend(String userid, Long pkgid, List<MultiMt> multimt, StringBuffer sb) {
		int result = StaticValue.ERROR_310003;
		int networkst = StaticValue.ERROR_310003;

		try {
			// 网关数据校验模块
			SmsSendBiz sendBiz = new SmsSendBiz();
			int validResult = ValidateParamTool.validateParams(multimt, sb, sendBiz, sdf.get());

			if (validResult != 0) {
				return validResult;
			}

			Message message = new Message();
			// The timestamp is formatted as MMddHHmmss using this thread's own formatter.
			message.setTimestamp(sdf.get().format(Calendar.getInstance().getTime()));
			message.setUserid(userid);
			message.setPackid(pkgid);
			message.setMultimt(gson.toJson(multimt));

			StringBuffer buffer = new StringBuffer("");
			// 短信发送模块
			if (isKeepAlive) {
				networkst = sendBiz.sendSmsByKeepAlive(3, message, buffer, connMap);
			} else {
				networkst = sendBiz.sendSmsByNotKeepAlive(3, message, buffer, availIpMap);
			}

			if (networkst != 0) {
				return networkst;
			}

			String msg = buffer.toString();
			String custid = "";

			if (msg != null && !"".equals(msg.trim())) {
				JSONObject respJson = (JSONObject) JSONValue.parse(msg);
				result = Integer.parseInt(String.valueOf(respJson.get("result")));

				if (result == 0) {
					Long msgid = (Long) respJson.get("msgid");
					custid = (String) respJson.get("custid");
					// The first list entry's mobile is reported, which relies on the list passing
					// validation with at least one entry.
					sb.append(multimt.get(0).getMobile() + "," + custid + "," + msgid);
				}

			} else {
				result = 0;
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "个性化群发接口失败！");

			if (networkst == 0 && result == StaticValue.ERROR_310003) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Uses the mixed-content validator but shares ERROR_310002 as its fallback and catch-block
	 * code with batchSend, so the two failures return the same code.
	 */
	public int mixedSend(Message message, StringBuffer sb) {
		int result = StaticValue.ERROR_310002;
		int networkst = StaticValue.ERROR_310002;

		try {
			// 网关数据校验模块
			SmsSendBiz sendBiz = new SmsSendBiz();

			int validResult = ValidateParamTool.validateParamsMixed(message, sb, sendBiz, sdf.get());
			if (validResult != 0) {
				return validResult;
			}

			StringBuffer buffer = new StringBuffer("");
			// 短信发送模块
			if (isKeepAlive) {
				networkst = sendBiz.sendSmsByKeepAlive(4, message, buffer, connMap);
			} else {
				networkst = sendBiz.sendSmsByNotKeepAlive(4, message, buffer, availIpMap);
			}

			if (networkst != 0) {
				return networkst;
			}

			String msg = buffer.toString();
			String custid = "";

			if (msg != null && !"".equals(msg.trim())) {
				JSONObject respJson = (JSONObject) JSONValue.parse(msg);
				result = Integer.parseInt(String.valueOf(respJson.get("result")));

				if (result == 0) {
					Long msgid = (Long) respJson.get("msgid");
					custid = (String) respJson.get("custid");
					// As in batchSend, only the first comma-separated number is reported.
					sb.append(message.getMobile().split(",")[0] + "," + custid + "," + msgid);
				}

			} else {
				result = 0;
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "相同内容群发接口失败！");

			if (networkst == 0 && result == StaticValue.ERROR_310002) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Template send uses validateTempLateParams and request type 5 with fallback ERROR_310016;
	 * otherwise it follows singleSend, including appending the full mobile field.
	 */
	public int templateSend(Message message, StringBuffer sb) {
		int result = StaticValue.ERROR_310016;
		int networkst = StaticValue.ERROR_310016;

		try {
			// 网关数据校验模块
			SmsSendBiz sendBiz = new SmsSendBiz();
			int validResult = ValidateParamTool.validateTempLateParams(message, sb, sendBiz, sdf.get());

			if (validResult != 0) {
				return validResult;
			}

			StringBuffer buffer = new StringBuffer("");
			// 短信发送模块
			if (isKeepAlive) {
				networkst = sendBiz.sendSmsByKeepAlive(5, message, buffer, connMap);
			} else {
				networkst = sendBiz.sendSmsByNotKeepAlive(5, message, buffer, availIpMap);
			}

			if (networkst != 0) {
				return networkst;
			}

			String msg = buffer.toString();
			String custid = "";

			if (msg != null && !"".equals(msg.trim())) {
				JSONObject respJson = (JSONObject) JSONValue.parse(msg);
				result = Integer.parseInt(String.valueOf(respJson.get("result")));

				if (result == 0) {
					Long msgid = (Long) respJson.get("msgid");
					custid = (String) respJson.get("custid");
					sb.append(message.getMobile() + "," + custid + "," + msgid);
				}

			} else {
				result = 0;
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "相同内容群发接口失败！");

			if (networkst == 0 && result == StaticValue.ERROR_310016) {
				result = 0;
			}
		}

		return result;
	}

	private void clearFilterCache(List<MultiMt> multimt) {
		// The loop is skipped only when all three flags equal their static values; otherwise each
		// block runs when its own flag matches, which is the opposite test from the Message
		// overload for the customer-id and content filters.
		if (ConfigManager.NEED_CUSID_FILTER == StaticValue.STATIC_NEED_CUSTID_FILTER
				&& ConfigManager.NEED_PHONE_CONTENT_FILTER == StaticValue.STATIC_NEED_PC_FILTER
				&& ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
			return;
		}

		for (MultiMt mt : multimt) {
			// 客户标识过滤
			if (ConfigManager.NEED_CUSID_FILTER == StaticValue.STATIC_NEED_CUSTID_FILTER) {
				CacheFilter custIdFilter = CacheFilterFactory.createFilter(Filter.CUSTID);

				custIdFilter.invalidate(mt.getCustid());
			}

			if (ConfigManager.NEED_PHONE_CONTENT_FILTER == StaticValue.STATIC_NEED_PC_FILTER) {
				// 号码加内容过滤
				CacheFilter contentFilter = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);

				// One key per entry, since each MultiMt holds a single mobile rather than a comma
				// list.
				contentFilter.invalidate(mt.getMobile() + MD5.getMD5(mt.getContent()));
			}

			if (ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
				// 号码次数过滤
				CacheFilter keywordFilter = CacheFilterFactory.createFilter(Filter.PHONE);
				AtomicInteger count = (AtomicInteger) keywordFilter.get(mt.getMobile());

				if (count != null) {
					count.decrementAndGet();
				}

			}
		}
	}

	private void setFilterCache(List<MultiMt> multimt) {
		if (ConfigManager.NEED_CUSID_FILTER == StaticValue.STATIC_NEED_CUSTID_FILTER
				&& ConfigManager.NEED_PHONE_CONTENT_FILTER == StaticValue.STATIC_NEED_PC_FILTER
				&& ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
			return;
		}

		for (MultiMt mt : multimt) {
			// 客户标识过滤
			if (ConfigManager.NEED_CUSID_FILTER == StaticValue.STATIC_NEED_CUSTID_FILTER) {
				CacheFilter custIdFilter = CacheFilterFactory.createFilter(Filter.CUSTID);

				// Customer-id and content keys are put only when absent, so repeated entries do
				// not overwrite; the phone counter below still counts every entry.
				if (custIdFilter.get(mt.getCustid()) == null) {
					custIdFilter.put(mt.getCustid(), mt.getCustid());
				}
			}

			if (ConfigManager.NEED_PHONE_CONTENT_FILTER == StaticValue.STATIC_NEED_PC_FILTER) {
				// 号码加内容过滤
				CacheFilter contentFilter = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);
				String key = mt.getMobile() + MD5.getMD5(mt.getContent());

				if (contentFilter.get(key) == null) {
					contentFilter.put(key, key);
				}
			}

			if (ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
				// 号码次数过滤
				CacheFilter keywordFilter = CacheFilterFactory.createFilter(Filter.PHONE);
				AtomicInteger count = (AtomicInteger) keywordFilter.get(mt.getMobile());

				if (count == null) {
					keywordFilter.put(mt.getMobile(), new AtomicInteger(1));
				} else {
					count.incrementAndGet();
				}
			}
		}
	}

	/**
	 * Returns the balance itself on success, otherwise a nonzero code, so both share the one int
	 * return value.
	 */
	public int getBalance(String userid) {
		int result = StaticValue.ERROR_310006;
		int netstatus;

		try {
			Message message = new Message();

			message.setTimestamp(sdf.get().format(Calendar.getInstance().getTime()));
			boolean valid = ValidateParamTool.validateUserId(userid);

			if (!valid) {
				return StaticValue.ERROR_300001;
			}

			// The user id is trimmed and upper-cased before it is sent, so " ab1 " goes out as
			// "AB1".
			message.setUserid(userid.trim().toUpperCase());

			StringBuffer buffer = new StringBuffer("");

			netstatus = StaticValue.ERROR_310006;

			SmsSendBiz sendBiz = new SmsSendBiz();

			if (isKeepAlive) {
				// Balance and remaining-quota queries both use query type 6 through the MO/RPT/fee
				// path rather than the send path.
				netstatus = sendBiz.getMoRptFeeByKeepAlive(6, message, buffer, connMap);
			} else {
				netstatus = sendBiz.getMoRptFeeByNotKeepAlive(6, message, buffer, availIpMap);
			}

			if (netstatus != 0) {
				return netstatus;
			}

			String msg = buffer.toString();

			// An empty reply leaves result at ERROR_310006.
			if (msg != null && !"".equals(msg.trim())) {
				JSONObject respJson = (JSONObject) JSONValue.parse(msg);

				netstatus = Integer.parseInt(String.valueOf(respJson.get("result")));

				if (netstatus == 0) {
					// For example, a reply of {"result":0,"balance":120} returns 120.
					result = Integer.parseInt(String.valueOf(respJson.get("balance")));
				} else {
					result = netstatus;
				}
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "查询余额接口失败！");
			result = StaticValue.ERROR_310006;
		}

		return result;
	}

	/**
	 * Fills the caller's list with uplink messages and returns 0 on success; the list is an output
	 * parameter.
	 */
	public int getMo(String userid, int retsize, List<MO> mos) {

		try {
			// The list must be non-null and empty so that every entry afterwards comes from this
			// reply; anything else returns ERROR_300019 before a request is made.
			if (mos == null || mos.size() > 0) {
				String desc = "";

				if (mos == null) {
					desc = "mos参数为空";
				} else {
					desc = "mos参数大小为" + mos.size();
				}

				Logger.getSingleton()
						.info("上行mos参数不合法,错误码:" + StaticValue.ERROR_300019 + "," + desc);
				return StaticValue.ERROR_300019;
			}

			boolean valid = ValidateParamTool.validateUserId(userid);

			if (!valid) {
				return StaticValue.ERROR_300001;
			}

			Message message = new Message();

			message.setTimestamp(sdf.get().format(Calendar.getInstance().getTime()));
			message.setUserid(userid.trim().toUpperCase());
			message.setRetsize(retsize);

			StringBuffer buffer = new StringBuffer("");
			// 网络请求状态
			int netstatus = StaticValue.ERROR_310006;
			SmsSendBiz sendBiz = new SmsSendBiz();

			if (isKeepAlive) {
				netstatus = sendBiz.getMoRptFeeByKeepAlive(4, message, buffer, connMap);
			} else {
				netstatus = sendBiz.getMoRptFeeByNotKeepAlive(4, message, buffer, availIpMap);
			}

			if (netstatus != 0) {
				return netstatus;
			}

			String msg = buffer.toString();

			if (msg != null && !"".equals(msg.trim())) {

				// A failure reply is read without JSON parsing, taking the text between the first
				// ':' and the first ','; e.g. {"result":5,"mos":""} returns 5.
				if (!msg.startsWith("{\"result\":0,")) {
					return Integer
							.valueOf(msg.substring(msg.indexOf(":") + 1, msg.indexOf(",")));
				}

				//没有上行数据
				if ("{\"result\":0,\"mos\":\"\"}".equals(msg)) {
					return 0;
				}

				NearMO nm = gson.fromJson(msg, NearMO.class);
				if (nm.getResult() == 0) {
					mos.addAll(nm.getMos());
					// Content arrives URL-encoded and is decoded as UTF-8 in place; since the list
					// started empty, every entry decoded here is a new one.
					for (int i = 0; i < mos.size(); i++) {
						MO mo = mos.get(i);
						mos.get(i).setContent(URLDecoder.decode(mo.getContent(), "UTF-8"));
					}
					return 0;
				} else {
					return nm.getResult();
				}

			} else {
				// An empty or blank reply after a successful network call is reported as
				// ERROR_310004, not as "no data".
				return StaticValue.ERROR_310004;
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "获取上行接口失败！");
			return StaticValue.ERROR_310004;
		}

	}

	/**
	 * Mirrors getMo for status reports, with query type 5, ERROR_300020 for a bad list and
	 * ERROR_310005 for failures; entries are added without any decoding.
	 */
	public int getRpt(String userid, int retsize, List<RPT> rpts) {
		try {

			if (rpts == null || rpts.size() > 0) {
				String desc = "";

				if (rpts == null) {
					desc = "rpts参数为空";
				} else {
					desc = "rpts参数大小为" + rpts.size();
				}

				Logger.getSingleton()
						.info("状态报告rpts参数不合法,错误码:" + StaticValue.ERROR_300020 + "," + desc);
				return StaticValue.ERROR_300020;
			}

			boolean valid = ValidateParamTool.validateUserId(userid);

			if (!valid) {
				return StaticValue.ERROR_300001;
			}

			Message message = new Message();
			message.setTimestamp(sdf.get().format(Calendar.getInstance().getTime()));
			message.setUserid(userid.trim().toUpperCase());
			message.setRetsize(retsize);

			StringBuffer buffer = new StringBuffer("");
			// 网络请求状态
			int netstatus = StaticValue.ERROR_310005;
			SmsSendBiz sendBiz = new SmsSendBiz();

			if (isKeepAlive) {
				netstatus = sendBiz.getMoRptFeeByKeepAlive(5, message, buffer, connMap);
			} else {
				netstatus = sendBiz.getMoRptFeeByNotKeepAlive(5, message, buffer, availIpMap);
			}

			if (netstatus != 0) {
				return netstatus;
			}

			String msg = buffer.toString();

			// This check does not trim, so a whitespace-only reply goes on to the substring step,
			// where indexOf(",") returns -1 and substring throws, and the catch returns
			// ERROR_310005 anyway.
			if (msg != null && !"".equals(msg)) {
				if (!msg.startsWith("{\"result\":0,")) {
					return Integer
							.valueOf(msg.substring(msg.indexOf(":") + 1, msg.indexOf(",")));
				}

				//没有状态报告数据
				if ("{\"result\":0,\"rpts\":\"\"}".equals(msg)) {
					return 0;
				}

				NearRPT nr = gson.fromJson(msg, NearRPT.class);
				if (nr.getResult() == 0) {
					rpts.addAll(nr.getRpts());
					return 0;
				} else {
					return nr.getResult();
				}
			} else {
				return StaticValue.ERROR_310005;
			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "获取状态报告接口失败！");
			return StaticValue.ERROR_310005;
		}

	}

	/**
	 * Never returns null: errors are carried in the Remains result field, and an empty reply
	 * returns the default-constructed object unchanged.
	 */
	public Remains getRemains(String userid) {
		Remains remains = new Remains();

		try {
			Message message = new Message();

			message.setTimestamp(sdf.get().format(Calendar.getInstance().getTime()));
			boolean valid = ValidateParamTool.validateUserId(userid);

			if (!valid) {
				return new Remains(StaticValue.ERROR_300001);
			}

			message.setUserid(userid.trim().toUpperCase());

			StringBuffer buffer = new StringBuffer("");
			// 网络请求状态
			int netstatus = StaticValue.ERROR_310006;
			SmsSendBiz sendBiz = new SmsSendBiz();

			if (isKeepAlive) {
				netstatus = sendBiz.getMoRptFeeByKeepAlive(6, message, buffer, connMap);
			} else {
				netstatus = sendBiz.getMoRptFeeByNotKeepAlive(6, message, buffer, availIpMap);
			}

			if (netstatus != 0) {
				return new Remains(netstatus);
			}

			String msg = buffer.toString();

			if (msg != null && !"".equals(msg.trim())) {
				JSONObject respJson = (JSONObject) JSONValue.parse(msg);
				int result = Integer.parseInt(String.valueOf(respJson.get("result")));

				remains.setResult(result);

				// The charge type, balance and money are read only on a 0 result; money is kept as
				// text, and a missing key becomes the string "null".
				if (result == 0) {
					remains.setChargetype(
							Integer.parseInt(String.valueOf(respJson.get("chargetype"))));
					remains.setBalance(Integer.parseInt(String.valueOf(respJson.get("balance"))));
					remains.setMoney(String.valueOf(respJson.get("money")));
				}

			}

		} catch (Exception e) {
			Logger.getSingleton().error(e, "查询剩余金额或条数失败！");
			// Any exception, including a parse failure after some fields were set, overwrites only
			// the result, so earlier fields can remain filled.
			remains.setResult(StaticValue.ERROR_310006);
		}

		return remains;
	}

}
