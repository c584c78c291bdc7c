/*
 * Runs SmsSendConn and CheckAccount against GatewayStub, which is restarted for every test on a
 * free port. setUp points the shared static ConfigManager.accountMap entry at the stub, so each
 * test starts from the balance and MOs of stubs/gateway.txt. Tests that need another password or
 * address replace that same entry. Results are checked through the int codes, the response text in
 * sb and the stub's balance read back with getBalance.
 */
package com.drarano.mwgate.smsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.Remains;
import com.drarano.mwgate.common.StaticValue;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GatewayStub;

/**
 * SmsSendConn和CheckAccount的各个接口,对接进程内启动的网关替身
 */
public class SmsUtilTest {
	/** stubs/gateway.txt中的账号、密码和余额 */
	private static final String USERID = "J10001";
	private static final String PASSWORD = "Pass1234";
	/**
	 * Must match stubs/gateway.txt; each number sent lowers the stub's balance by one, which
	 * assertSent checks.
	 */
	private static final int BALANCE = 1000;
	/** 密码错误时网关替身的返回码 */
	private static final int GATEWAY_PWD_ERROR = -100002;

	private HttpServer gateway;
	/** 网关替身的地址 */
	private String address;
	/** 无服务监听的地址 */
	private String deadAddress;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and a fresh stub per test resets balance, MOs and reports.
		gateway = GatewayStub.start(0, "stubs/gateway.txt");
		address = "127.0.0.1:" + gateway.getAddress().getPort();
		deadAddress = "127.0.0.2:" + gateway.getAddress().getPort();
		register(PASSWORD, address);
	}

	@After
	public void tearDown() {
		gateway.stop(0);
	}

	/**
	 * Replaces the entry for USERID with a new Account, so backups and domains from an earlier
	 * call are gone.
	 */
	private Account register(String password, String ipAndPort, String... ipAndPortBak) {
		Account account = new Account();
		account.setUserid(USERID);
		account.setPassword(password);
		account.setIpAndPort(ipAndPort);
		account.getIpAndPortBak().addAll(Arrays.asList(ipAndPortBak));
		ConfigManager.accountMap.put(USERID, account);
		return account;
	}

	private Message message(String mobile, String content) {
		Message message = new Message();
		// Lower-case and padded; the sends pass only if it is turned into USERID before the
		// accountMap lookup.
		message.setUserid(" j10001 ");
		message.setMobile(mobile);
		message.setContent(content);
		message.setCustid("c1");
		return message;
	}

	private MultiMt mt(String mobile, String content) {
		MultiMt mt = new MultiMt();
		mt.setMobile(mobile);
		mt.setContent(content);
		return mt;
	}

	/**
	 * 发送成功:sb为"手机号,custid,msgid",网关余额减去发送的号码数
	 */
	private void assertSent(SmsSendConn conn, int result, StringBuffer sb, String mobileAndCustid, int numbers) {
		assertEquals(0, result);
		// For a two-number batch the pattern is 13800138000,c1, followed by digits, so sb names
		// only the first number and then the msgid.
		assertTrue(sb.toString(), sb.toString().matches(mobileAndCustid + ",\\d+"));
		assertEquals(BALANCE - numbers, conn.getBalance(USERID));
	}

	@Test
	public void singleSend() {
		SmsSendConn conn = new SmsSendConn(true);
		StringBuffer sb = new StringBuffer();
		assertSent(conn, conn.singleSend(message("13800138000", "你好"), sb), sb, "13800138000,c1", 1);
	}

	@Test
	public void batchSend() {
		SmsSendConn conn = new SmsSendConn(false);
		StringBuffer sb = new StringBuffer();
		int result = conn.batchSend(message("13800138000,13900139000", "你好"), sb);
		assertSent(conn, result, sb, "13800138000,c1", 2);
	}

	@Test
	public void multiSend() {
		SmsSendConn conn = new SmsSendConn(true);
		StringBuffer sb = new StringBuffer();
		List<MultiMt> mts = Arrays.asList(mt("13800138000", "甲"), mt("13900139000", "乙"));
		// The entries have no custid, so the expected text is the first number, an empty custid
		// and the msgid.
		assertSent(conn, conn.multiSend(USERID, 1L, mts, sb), sb, "13800138000,", 2);
	}

	@Test
	public void mixedSend() {
		SmsSendConn conn = new SmsSendConn(false);
		StringBuffer sb = new StringBuffer();
		int result = conn.mixedSend(message("13800138000,13900139000", "你好"), sb);
		assertSent(conn, result, sb, "13800138000,c1", 2);
	}

	@Test
	public void templateSend() {
		SmsSendConn conn = new SmsSendConn(true);
		// Empty content passes for template sends, unlike the other send types.
		Message message = message("13800138000", "");
		message.setTmplid("T100");
		StringBuffer sb = new StringBuffer();
		assertSent(conn, conn.templateSend(message, sb), sb, "13800138000,c1", 1);
	}

	@Test
	public void getRemains() {
		SmsSendConn conn = new SmsSendConn(false);
		assertEquals(0, conn.singleSend(message("13800138000", "你好"), new StringBuffer()));
		Remains remains = conn.getRemains(USERID);
		assertEquals(0, remains.getResult());
		// These values come from stubs/gateway.txt; the balance is one lower after the single send
		// above.
		assertEquals(0, remains.getChargetype());
		assertEquals(BALANCE - 1, remains.getBalance());
		assertEquals("100.00", remains.getMoney());
	}

	@Test
	public void getMo() {
		SmsSendConn conn = new SmsSendConn(true);
		List<MO> mos = new ArrayList<MO>();
		assertEquals(0, conn.getMo(USERID, 10, mos));
		assertEquals(2, mos.size());
		assertEquals("13800138000", mos.get(0).getMobile());
		// The stub URL-encodes MO content, so this checks that getMo returns it decoded.
		assertEquals("你好，已收到", mos.get(0).getContent());
		assertEquals("TD", mos.get(1).getContent());

		List<MO> again = new ArrayList<MO>();
		// The stub drops MOs once they are returned, so a second fetch succeeds with nothing.
		assertEquals(0, conn.getMo(USERID, 10, again));
		assertTrue(again.isEmpty());
	}

	@Test
	public void getRpt() {
		SmsSendConn conn = new SmsSendConn(false);
		StringBuffer sb = new StringBuffer();
		assertEquals(0, conn.batchSend(message("13800138000,13900139000", "你好"), sb));
		List<RPT> rpts = new ArrayList<RPT>();
		assertEquals(0, conn.getRpt(USERID, 10, rpts));
		assertEquals(2, rpts.size());
		assertEquals("13800138000", rpts.get(0).getMobile());
		assertEquals("13900139000", rpts.get(1).getMobile());
		// The stub gives every number of one send the same msgid, which sb carries as its third
		// comma-separated part.
		assertEquals(sb.toString().split(",")[2], String.valueOf(rpts.get(1).getMsgid()));
	}

	@Test
	public void checkAddressAvailable() {
		assertEquals(0, new CheckAccount().checkAddressAvailable(USERID, PASSWORD, address));
	}

	@Test
	public void checkAddressFindsBackupThroughDomain() {
		String domain = "localhost:" + gateway.getAddress().getPort();
		Account account = register(PASSWORD, deadAddress, deadAddress);
		// The primary and the only backup are both dead; only the domain mapped to the backup
		// reaches the stub.
		account.getIpAndDomainBakMap().put(deadAddress, domain);

		// checkAddress must return the live ip:port and rewrite the stored account, leaving that
		// address as the only backup and re-keying the domain to it.
		assertEquals(address, new CheckAccount().checkAddress(account));
		assertEquals(Collections.singletonList(address), ConfigManager.accountMap.get(USERID).getIpAndPortBak());
		assertEquals(Collections.singletonMap(address, domain),
				ConfigManager.accountMap.get(USERID).getIpAndDomainBakMap());
	}

	@Test
	public void validationRefusesBeforeAnyRequest() {
		SmsSendConn conn = new SmsSendConn(true);
		Message blankUserid = message("13800138000", "你好");
		blankUserid.setUserid(" ");
		// Each call breaks one rule through a different send method; the unchanged balance at the
		// end shows that none reached the stub.
		assertEquals(StaticValue.ERROR_300001, conn.singleSend(blankUserid, new StringBuffer()));
		assertEquals(StaticValue.ERROR_300003,
				conn.batchSend(message("13800138000,1390013900a", "你好"), new StringBuffer()));
		assertEquals(StaticValue.ERROR_300004, conn.mixedSend(message("13800138000", " "), new StringBuffer()));
		// Content is present but tmplid is not, so the tmplid rule decides.
		assertEquals(StaticValue.ERROR_300005, conn.templateSend(message("13800138000", "1"), new StringBuffer()));
		assertEquals(StaticValue.ERROR_300003,
				conn.multiSend(USERID, 1L, new ArrayList<MultiMt>(), new StringBuffer()));
		assertEquals(BALANCE, conn.getBalance(USERID));
	}

	@Test
	public void wrongPasswordGetsTheGatewayCode() {
		register("wrong", address);
		// The stub's password error code reaches the caller unchanged from a send, a balance query
		// and an address check.
		assertEquals(GATEWAY_PWD_ERROR,
				new SmsSendConn(true).singleSend(message("13800138000", "你好"), new StringBuffer()));
		assertEquals(GATEWAY_PWD_ERROR, new SmsSendConn(false).getBalance(USERID));
		assertEquals(GATEWAY_PWD_ERROR, new CheckAccount().checkAddressAvailable(USERID, "wrong", address));
		assertEquals(StaticValue.ERROR_310006,
				new CheckAccount().checkAddressAvailable(USERID, PASSWORD, deadAddress));
	}

	@Test
	public void getMoAndGetRptRefuseAListThatIsNotEmpty() {
		SmsSendConn conn = new SmsSendConn(true);
		assertEquals(StaticValue.ERROR_300019, conn.getMo(USERID, 10, Arrays.asList(new MO())));
		assertEquals(StaticValue.ERROR_300020, conn.getRpt(USERID, 10, Arrays.asList(new RPT())));
	}

	@Test
	public void failoverToBackupAddress() {
		// Runs once per connection mode; re-registering makes each pass start from the dead
		// primary with the live stub as backup.
		for (boolean keepAlive : new boolean[] { true, false }) {
			register(PASSWORD, deadAddress, address);
			SmsSendConn conn = new SmsSendConn(keepAlive);
			assertEquals(0, conn.singleSend(message("13800138000", "你好"), new StringBuffer()));
		}

		Account account = register(PASSWORD, deadAddress, deadAddress);
		// With the primary and the backup both dead, the send gives ERROR_310099 and checkAddress
		// finds nothing.
		assertEquals(StaticValue.ERROR_310099,
				new SmsSendConn(false).singleSend(message("13800138000", "你好"), new StringBuffer()));
		assertNull(new CheckAccount().checkAddress(account));
	}
}
