/*
 * Checks whether a gateway address answers a balance query for an account, and picks a working
 * backup address when needed. checkAddress walks the account's backup "host:port" list in order
 * and calls checkAddressAvailable on each entry. When an entry fails, it resolves the entry's
 * mapped domain through getIpByDomain and probes the resolved IP on the same port.
 * checkAddressAvailable builds a signed Message, and executeNotKeepAlivePost posts it as a form
 * over a one-shot HTTP client; a result code of 0 means available. When a domain-resolved address
 * succeeds, the shared ConfigManager.accountMap entry is rewritten so the new address replaces the
 * old one.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.EncryptUtil;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 检测账号的地址信息是否可用
 *
 */
public class CheckAccount {
    
    /**
     * Ten-digit timestamp, e.g. 15 March 14:25:30 gives "0315142530".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
    
    /**
     * 检测地址信息是否可用
     * @param userId 账号
     * @param password 密码
     * @param ipAndPort IP和端口
     * @return 检测结果
     */
    public int checkAddressAvailable(String userId,String password,String ipAndPort){
        // Default result; the catch block only logs, so any exception thrown below returns this
        // value.
        int resultCode = StaticValue.ERROR_310006;
        try {
            //请求消息体
            Message msg = new Message();
            // Formatted once so the timestamp field and the encryption input at the password step
            // are the same string.
            String time = sdf.format(Calendar.getInstance().getTime());
            msg.setTimestamp(time);
            //账号
            if (ValidateParamTool.validateUserId(userId)) {
                // Upper-cased before encryption because encryptPwd reads msg.getUserid(), so the
                // password is derived from the upper-case id.
                msg.setUserid(userId.toUpperCase());
            } else {
                return StaticValue.ERROR_300001;
            }

            //密码加密字符串
            if (ValidateParamTool.validatePwd(password)) {
                // 登录密码加密
                EncryptUtil encUtil = new EncryptUtil();
                // A null result is treated as an encryption failure and returns ERROR_300010
                // without any request.
                String miPwd = encUtil.encryptPwd(msg.getUserid(), password, time);
                if (miPwd == null) {
                    //密码加密错误
                    return StaticValue.ERROR_300010;
                }
                msg.setPwd(miPwd);
            } else {
                return StaticValue.ERROR_300002;
            }

            String respStr = null;
            
            //用传入的地址端口拼接请求地址
            StringBuffer serverAdress = new StringBuffer();
            serverAdress.append("http://").append(ipAndPort);
            serverAdress.append(ConfigManager.REQUEST_PATH);
            serverAdress.append("get_balance");
            
            // Returns the ERROR_310099 string on transport failure or non-200 status, "" on an
            // empty or unreadable body, otherwise the body text.
            respStr = executeNotKeepAlivePost(msg, serverAdress.toString());

            //请求失败,地址不可用
            if (String.valueOf(StaticValue.ERROR_310099).equals(respStr)) {
                resultCode = StaticValue.ERROR_310006;
            } else {
                if (respStr == null || "".equals(respStr.trim())) {// 返回为空
                    resultCode = StaticValue.ERROR_310006;
                } else {
                    // A body that is not a JSON object, or that lacks "result", throws here (null
                    // cast, ClassCastException or NumberFormatException), and the catch leaves
                    // ERROR_310006.
                    JSONObject jsonObj = (JSONObject) JSONValue.parse(respStr);
                    resultCode = Integer.parseInt(String.valueOf(jsonObj.get("result")));
                }
            }
        } catch (Exception e) {
            Logger.getSingleton().error(e,"检测地址信息是否可用失败,账号:"+userId+",IP和端口:"+ipAndPort);
        }
        
        return resultCode;
    }

    /**
     * 检测备IP是否可用
     * @param account 账号信息对象
     * @return 检测出的可用IP
     */
    public String checkAddress(Account account){
        // Stays null when no entry passes, when the list is null or empty, or when an exception
        // occurs.
        String availableIp = null;
        try {
            int code = StaticValue.ERROR_310006;
            // Set only when a domain-resolved address succeeds; it gates the backup-list rewrite
            // after the loop.
            boolean isLinkDomain = false;
            
            //依次判断备IP是否可用
            List<String> ipList = account.getIpAndPortBak();
            // Tracks the entry being tried; after a break it holds the entry that succeeded or the
            // one being replaced.
            String ip = null;
            if(ipList != null && ipList.size() > 0){
                for(int i = 0;i < ipList.size();i ++){
                    String ipAndPort = ipList.get(i);
                    ip = ipAndPort;
                    // Only code 0 counts as available; every other code, including ERROR_310006,
                    // moves on to the domain check.
                    code = checkAddressAvailable(account.getUserid(),account.getPassword(),ipAndPort);
                    
                    //如果备IP可用,则本次检测结束
                    if(code == 0){
                        availableIp = ipAndPort;
                        Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                + "检测出备IP["+ipAndPort.split(":")[0]+"]可用，端口:"+ipAndPort.split(":")[1]);
                        break;
                    }else{
                        //如果IP不可用,则检测相应域名对应的IP是否可用
                        Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                + "检测出备IP["+ipAndPort.split(":")[0]+"]不可用，端口:"+ipAndPort.split(":")[1]);
                        // The map is keyed by the exact backup string, and its value is also split
                        // as "domain:port" below.
                        String domain = account.getIpAndDomainBakMap().get(ipAndPort);
                        if(domain != null && !"".equals(domain)){
                            String clientIp = getIpByDomain(domain.split(":")[0]);
                            //如果该域名可解析，则检测该IP是否能连接
                            if(clientIp != null && !"".equals(clientIp.trim())){
                                Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                        + "通过备域名["+domain.split(":")[0]+"]获取到备IP["+clientIp+"],端口:"+domain.split(":")[1]);
                                String newIp = clientIp+":"+ipAndPort.split(":")[1];
                                //备IP与域名解析出的IP不同时,检测解析出的IP
                                if(!ipAndPort.equals(newIp)){
                                    Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                            + "备IP["+ipAndPort.split(":")[0]+"]与通过备域名["+domain.split(":")[0]+"]获取的备IP["+clientIp+"]不一致,端口:"+domain.split(":")[1]+",则检测备域名获取的备IP。");
                                    code = checkAddressAvailable(account.getUserid(),account.getPassword(),newIp);
                                    
                                    if(code == 0){//成功表示可用,则替换
                                        Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                                + "通过备域名["+domain.split(":")[0]+"]获取的备IP["+clientIp+"]检测,检测出此备IP可用,端口:"+domain.split(":")[1]+"。账号的备IP从["+ipAndPort.split(":")[0]+"]换成通过备域名获取的备IP["+clientIp+"]");
                                        availableIp = newIp;
                                        isLinkDomain = true;
                                        //替换连接域名链接
                                        ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().remove(ipAndPort);
                                        ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().put(newIp, domain);
                                        break;
                                    }else{
                                        Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                                + "通过备域名["+domain.split(":")[0]+"]获取的备IP["+clientIp+"]检测,检测出此备IP不可用,端口:"+domain.split(":")[1]+"。");
                                    }
                                }else{
                                    Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                            + "备IP["+ipAndPort.split(":")[0]+"]与通过备域名["+domain.split(":")[0]+"]获取的备IP["+clientIp+"]一致,端口:"+domain.split(":")[1]+",这次不检测备域名获取的备IP。");
                                }
                            }else{
                                Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                        + "通过备域名["+domain.split(":")[0]+"]获取备IP失败,端口:"+domain.split(":")[1]);
                            }
                        }else{
                            Logger.getSingleton().info("检测账号["+account.getUserid()+"]备IP是否可用时,"
                                    + "备IP["+ipAndPort.split(":")[0]+"]不可用,该备IP没有对应的域名,不通过域名获取IP进行检测。");
                        }
                    }
                }
                //保存可用IP信息
                if(availableIp != null && !"".equals(availableIp) && isLinkDomain){
                    // remove drops the first equal element and add appends, so the order shifts,
                    // e.g. [A,B,C] with B replaced by B2 becomes [A,C,B2].
                    ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().remove(ip);
                    ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().add(availableIp);
                }
                // Returned only from the non-empty-list branch; a null or empty list falls through
                // to return null.
                return availableIp;
            }
        } catch (Exception e) {
            // Builds a comma-joined list for the log, e.g. ["a:1","b:2"] gives "a:1,b:2"; failures
            // while building it are swallowed so the error is still logged.
            String ipList = "";
            try {
                List<String> ipLists = account.getIpAndPortBak();
                if(ipLists != null && ipLists.size() > 0){
                    for(int i = 0;i < ipLists.size();i ++){
                        ipList += ipLists.get(i)+",";
                    }
                    if(!"".equals(ipList)){
                        ipList = ipList.substring(0, ipList.length() - 1);
                    }
                }
            } catch (Exception e2) {
            }
            
            Logger.getSingleton().error(e,"检测账号["+account.getUserid()+"]的备IP信息是否可用失败,"
                    + "主IP信息:"+account.getIpAndPort()+",备IP信息："+ipList);
        }
        return null;
    }
    
    /**
     * 使用HTTP短连接以POST方式发送请求,请求参数取自对象各属性的值
     * 
     * @param bean
     * @param urlPath
     * @return
     * @throws Exception
     */
    private String executeNotKeepAlivePost(Object bean, String urlPath) throws Exception {
        // Sentinel string returned when building or sending the request fails.
        String response = String.valueOf(StaticValue.ERROR_310099);
        HttpClient httpClient = null;
        try {
            Class<?> clazz = bean.getClass();
            // getDeclaredFields covers only the bean class's own fields, not inherited ones, and
            // the JVM does not fix their order.
            Field[] fields = clazz.getDeclaredFields();

            List<NameValuePair> nv = new ArrayList<NameValuePair>();
            String fieldValue = null;
            Method method = null;
            Object returnObj = null;
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                String methodName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                // Each field needs a public "get" getter with the capitalized name; a missing
                // getter throws NoSuchMethodException, and the outer catch returns the sentinel.
                method = clazz.getMethod("get" + methodName);
                returnObj = method.invoke(bean);
                // Null-valued fields are left out, so unset Message properties are not posted.
                if(null != returnObj){
                    fieldValue = String.valueOf(returnObj);
                    nv.add(new BasicNameValuePair(name, fieldValue));
                }
            }
            HttpPost httpost = new HttpPost(urlPath);
            // Turns off the Expect: 100-continue handshake so the body goes out with the headers.
            httpost.getParams().setParameter("http.protocol.expect-continue", false);
            HttpEntity entityEnc = new UrlEncodedFormEntity(nv, "UTF-8");
            httpost.setEntity(entityEnc);
            httpClient = new DefaultHttpClient();

            //连接超时
            httpClient.getParams().setParameter("http.connection.timeout", StaticValue.CHECK_HTTP_REQUEST_TIMEOUT);
            //业务超时
            httpClient.getParams().setParameter("http.socket.timeout", StaticValue.CHECK_HTTP_RESPONSE_TIMEOUT);

            HttpResponse httpResponse = null;
            HttpEntity entry = null;
            try {
                httpResponse = httpClient.execute(httpost);
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    entry = httpResponse.getEntity();
                    // getContentLength() is -1 when the length is unknown, e.g. a chunked reply,
                    // so such a body is treated as empty here.
                    if (entry != null && entry.getContentLength() > 0) {
                        //生成返回字符串
                        try {
                            response = EntityUtils.toString(entry);
                        } catch (Exception e) {
                            // A read failure yields "" rather than the sentinel;
                            // checkAddressAvailable maps both to ERROR_310006.
                            response = "";
                        }
                    }else{
                        response = "";
                    }
                } else {
                    response = String.valueOf(StaticValue.ERROR_310099);
                }
            } catch (Exception e) {
                response = String.valueOf(StaticValue.ERROR_310099);
            } finally {
                // Releases the request's connection before the finally block below shuts down the
                // client's manager.
                httpost.releaseConnection();
            }
        } catch (Exception e) {
            response = String.valueOf(StaticValue.ERROR_310099);
        } finally {
            if (httpClient != null) {
                try {
                    // A new client is built and shut down on every call, so no connection is
                    // reused between probes.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    Logger.getSingleton().error(e,"HTTP短连接，关闭连接失败！");
                }
            }
        }
        return response;
    }

    /**
     * 根据域名获取IP
     * 
     * @param domain 域名
     * @return 解析到的IP
     */
    private String getIpByDomain(String domain) {
        String hostAddress = null;
        try {
            // Uses the first address returned for the name; any further addresses are not tried.
            InetAddress add = InetAddress.getByName(domain);
            hostAddress = add.getHostAddress();
        } catch (Exception e) {
            Logger.getSingleton().error(e,"通过域名获取IP失败,域名:"+domain);
        }
        // Null on lookup failure; checkAddress checks for null or blank before using it.
        return hostAddress;
    }
}
