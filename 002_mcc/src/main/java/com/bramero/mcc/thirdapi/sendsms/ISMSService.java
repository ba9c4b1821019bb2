package com.bramero.mcc.thirdapi.sendsms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * SMEntry reaches these operations only through SMSService.getInstance(); closeConnection is what
 * SMEntry.cleanUp calls.
 */
public interface ISMSService {
	/**
	 * 下发短信
	 * 
	 * @param destAddrs
	 * @param content
	 * @return
	 */
	public long sendSMS(List destAddrs, String content, int priority);

	/**
	 * 下发短信
	 * 
	 * @param destAddr
	 * @param content
	 * @return
	 */
	public long sendSMS(String destAddr, String content, int priority);

	/**
	 * 查询短信发送状态
	 * 
	 * @param msgId
	 * @return
	 */
	public int queryStatus(long msgId);
    /**
     * 获取数据库连接
     * @return
     * @throws ClassNotFoundException
     * @throws SQLException
     */
	public Connection getConnection()throws ClassNotFoundException, SQLException ;

	/**
	 * 读取接收到的短信
	 * 
	 * @return
	 */
	public SMReceivedBean getReceivedSms();
	public void closeConnection();
}
