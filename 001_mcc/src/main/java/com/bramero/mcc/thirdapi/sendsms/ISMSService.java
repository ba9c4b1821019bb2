package com.bramero.mcc.thirdapi.sendsms;

import java.util.List;

/**
 * Sends return a number, either an ID or a code, and queryStatus returns a status from the ranges
 * below.
 */
public interface ISMSService {
	/**
	 * 发送短信
	 * @param mobile 手机号码
	 * @param content 短信内容
	 * @param priority 消息优先级
	 * @return 消息ID，失败返回错误码
	 */
	public long sendSMS(String mobile, String content, int priority);
	
	/**
	 * 发送短信
	 * @param phones 手机号码列表
	 * @param content 短信内容
	 * @param priority 消息优先级
	 * @return 成功返回0
	 */
	public long sendSMS(List phones, String content, int priority);
	
	
	/**
	 * 消息状态查询(发送后由消息ID查询消息状态<br>)
	 * 返回值等于多少代码什么状态，主要分为以下几类<br>:
	 * 	0	  未查询到消息
	 *	100-199	消息未被服务器处理
	 *	200-299	消息已被服务器处理，但尚未返回发送结果
	 *	300-301	消息已发送成功，但状态未收到
	 *	302-399	消息已发送成功，状态已收到成功
	 *	400-499	消息发送失败
	 *	900		查询失败
	 */
	public int queryStatus(long mid);
}
