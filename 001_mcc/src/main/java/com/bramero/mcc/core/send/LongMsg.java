/*
 * Splits a text message into numbered pieces that each fit one SMS. The constructor only stores
 * the text and the clamped limits. The first call to getShortMsgs or getShortMsgSize runs
 * splitMessage. That calls splitByLength, which takes raw pieces from the recursive splitRight
 * and, when there is more than one, puts a position prefix on each.
 */
package com.bramero.mcc.core.send;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LongMsg {

	private List shortMsgs = null;

	private boolean isSplit = false;

	private String msg = null;

	private int gbkLength = 0;

	private int byteLength = 0;

	/**
	 * Out-of-range limits fall back to the maximum, so (message, 10, 200) ends up with 70 and 160.
	 */
	public LongMsg(String message, int gbkLength, int byteLength) {
		msg = message;
		if (gbkLength < 30 || gbkLength > 70)
			gbkLength = 70;
		if (byteLength < 60 || byteLength > 160)
			byteLength = 160;
		this.gbkLength = gbkLength;
		this.byteLength = byteLength;
		isSplit = false;
	}

	public List getShortMsgs() {
		if (!isSplit)
			splitMessage();
		return shortMsgs;
	}

	public int getShortMsgSize() {
		if (!isSplit)
			splitMessage();
		return shortMsgs.size();
	}

	/**
	 * If GBK is unsupported, the exception is only printed and shortMsgs stays null; isSplit stays
	 * false, so the next getter runs the split again.
	 */
	public void splitMessage() {
		try {
			shortMsgs = splitByLength(msg, gbkLength, byteLength);
			isSplit = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when every character encodes to one GBK byte, as plain ASCII text does.
	 */
	private boolean isASCIIString(String s) throws UnsupportedEncodingException {
		if (s.length() == s.getBytes("GBK").length) {
			return true;
		}
		return false;
	}

	private List splitByLength(String content, int gbkLength, int byteLength)
			throws UnsupportedEncodingException {
		
		List list = splitRight(true, content, gbkLength, byteLength);
		List rList = new ArrayList();
		int iSize = list.size();

		if (iSize == 1) {
			rList.addAll(list);
		} else if (iSize > 1) {
			// 多条短信时在每条前加序号前缀
			for (int i = 0; i < iSize; i++) {
				ShortMsg sm = (ShortMsg) list.get(i);
				String s = sm.getMsg();
				// Each prefix is at most five characters, matching preL in splitRight: 3 pieces
				// give (1/3) to (3/3), 12 give (1.) to (11.) then (12E), and 150 give 1.) to 149.)
				// then 150E).
				if (iSize < 10) {
					s = new StringBuffer("(").append(String.valueOf(i + 1))
							.append("/").append(String.valueOf(iSize)).append(
									")").append(s).toString();
				} else if (iSize < 100) {
					if (i + 1 == iSize) {
						s = new StringBuffer("(").append(String.valueOf(i + 1))
								.append("E)").append(s).toString();
					} else {
						s = new StringBuffer("(").append(String.valueOf(i + 1))
								.append(".)").append(s).toString();
					}
				} else {
					if (i + 1 == iSize) {
						s = new StringBuffer(String.valueOf(i + 1)).append("E)").append(s)
								.toString();
					} else {
						s = new StringBuffer(String.valueOf(i + 1)).append(".)").append(s)
								.toString();
					}
				}
				rList.add(new ShortMsg(s, sm.getEncodType()));
			}
		}
		list = null;
		return rList;
	}

	private List splitRight(boolean isFirst, String content, int gbkLength,
			int byteLength) throws UnsupportedEncodingException {
		
		String s = content;
		List list = new ArrayList();
		int i = 0;
		// preL reserves room for the prefix; with the 70 and 140 that SMSService passes, L1 is 135
		// and L2 is 65.
		int preL = 5;
		int L1 = byteLength - preL;
		int L2 = gbkLength  - preL;
		int l = byteLength;
		boolean b = isASCIIString(s);
		if (!b){
			l=gbkLength;
		}
		// Only the top-level call may return the whole text as one piece. Recursive calls on the
		// remainder fall through, so a tail of at most L2 characters becomes a type 8 piece even
		// when it is plain ASCII.
		if (s.length() <= l && isFirst) {
			list.add(new ShortMsg(s,(b?0:8)));
			return list;
		}
		if (s != null && !s.equals("")) {
			if (s.length() > L2) {
				// Counts the leading single-byte characters, up to L1. A run of at least L2 is cut
				// off as a type 0 piece; otherwise L2 characters are cut off as type 8. For
				// example, 100 Chinese characters give a 65-character piece and a 35-character
				// remainder.
				for (i = 0; i < s.length() && i < L1
						&& isASCIIString(s.substring(i, i + 1)); i++) {
				}
				if (i >= L2) {
					list.add(new ShortMsg(s.substring(0, i), 0));
					list.addAll(splitRight(false, s.substring(i), gbkLength,
							byteLength));
				} else {
					list.add(new ShortMsg(s.substring(0, L2), 8));
					list.addAll(splitRight(false, s.substring(L2), gbkLength,
							byteLength));
				}
			} else {
				list.add(new ShortMsg(s, 8));
			}
		}
		return list;
	}

}
