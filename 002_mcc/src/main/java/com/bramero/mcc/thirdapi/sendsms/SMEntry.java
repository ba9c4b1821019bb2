package com.bramero.mcc.thirdapi.sendsms;

public class SMEntry {

	/**
	 * Null until init() runs and again after cleanUp(); the send and receive methods need it set.
	 */
	private static ISMSService service = null;

	public static void init() throws SMException {
		service = SMSService.getInstance();

	}

	public static void cleanUp() throws SMException {
		service.closeConnection();
		service = null;
	}

	/**
	 * 下发短信
	 * 
	 * @param sourceAddr
	 * @param destAddr
	 * @param content
	 * @return
	 * @throws SMException
	 */
	public static synchronized long submitShortMessage(String sourceAddr,
			String destAddr, String content) throws SMException {
		// Always sends with priority 1; the id is the ForeignKey that queryStatus looks up.
		return SMEntry.service.sendSMS(destAddr, content, 1);

	}

	/**
	 * 接收短信
	 * 
	 * @return
	 * @throws SMException
	 */
	public static synchronized SMReceivedBean getAMessage(String destAddrs)
			throws SMException {

		SMReceivedBean smsMO = SMEntry.service.getReceivedSms();

		return smsMO;

	}

}
