/*
 * One piece of text plus its encoding type; LongMsg creates these with type 0 for single-byte text
 * and 0x08 otherwise.
 */
package com.bramero.mcc.core.send;

public class ShortMsg {
	private String msg = null;
	private int encodType = 0;
	
	public ShortMsg() {

	}
	
	public ShortMsg(String msg, int encodType) {
		this.msg = msg;
		this.encodType = encodType;
	}

	public int getEncodType() {
		return encodType;
	}

	public void setEncodType(int encodType) {
		this.encodType = encodType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
	
}
