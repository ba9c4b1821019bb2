/*
 * Checked exception declared by SMEntry's methods; it carries no state of its own.
 */
package com.bramero.mcc.thirdapi.sendsms;

public class SMException extends Exception {
	private static final long serialVersionUID = 1L;

	public void getErrorType() {
	}

	public void getErrorCode() {

	}

	public void getErrorDesc() {

	}
}
