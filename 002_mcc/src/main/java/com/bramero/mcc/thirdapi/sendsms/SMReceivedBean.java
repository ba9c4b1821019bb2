/*
 * Mutable holder for one received short message: id, text, destination and origin numbers, and
 * receive time. ISMSService.getReceivedSms returns it and SMEntry.getAMessage hands it on
 * unchanged; fields start at 0 or null.
 */
package com.bramero.mcc.thirdapi.sendsms;

import java.sql.Timestamp;

/**
 * 短信MO
 */
public class SMReceivedBean {
	private int sMId = 0;
	private String sMContent = null;
	private String destAddr = null;//目的地址，即接收方号码
	private Timestamp recvTime = null;
	private String orgAddr = null;

	public String getDestAddr() {
		return destAddr;
	}

	public void setDestAddr(String destAddr) {
		this.destAddr = destAddr;
	}

	public String getOrgAddr() {
		return orgAddr;
	}

	public void setOrgAddr(String orgAddr) {
		this.orgAddr = orgAddr;
	}

	public String getSMContent() {
		return sMContent;
	}

	public void setSMContent(String content) {
		sMContent = content;
	}

	public int getSMId() {
		return sMId;
	}

	public void setSMId(int id) {
		sMId = id;
	}

	public Timestamp getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(Timestamp recvTime) {
		this.recvTime = recvTime;
	}
}
