/*
 * Registers the account in ConfigManager.accountMap before building the connection, because
 * SmsSendBiz.request reads the password and address only from that map. Then prints the send code,
 * the response text gathered in sb and the result of getBalance. Fewer than five arguments throw
 * ArrayIndexOutOfBoundsException.
 */
import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.smsutil.ConfigManager;
import com.drarano.mwgate.smsutil.SmsSendConn;

/**
 * 示例:注册账号,相同内容群发,再查询余额
 * 参数:网关ip:port 账号 密码 手机号(逗号分隔) 内容
 */
public class SendExample {
	public static void main(String[] args) {
		String userid = args[1].trim().toUpperCase();
		Account account = new Account();
		account.setUserid(userid);
		account.setPassword(args[2]);
		account.setIpAndPort(args[0]);
		ConfigManager.accountMap.put(userid, account);

		Message message = new Message();
		message.setUserid(userid);
		message.setMobile(args[3]);
		message.setContent(args[4]);
		StringBuffer sb = new StringBuffer();
		SmsSendConn conn = new SmsSendConn(true);
		int result = conn.batchSend(message, sb);

		System.out.println("result: " + result);
		System.out.println("sb: " + sb);
		System.out.println("balance: " + conn.getBalance(userid));
	}
}
