/*
 * Exercises the 001_mcc SMSService singleton against a live MySQL database. Results are checked by
 * reading fund_sendsms rows back through a separate MccDb connection, which each test opens before
 * it runs and closes after. The service instance is shared by every test. Tests that kill
 * connections or rename a table leave the service able to send again. The rows they expect name
 * route 1 with DestAddr 10690001.
 */
package com.bramero.mcc.thirdapi.sendsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramero.mcc.core.send.LongMsg;
import com.bramero.mcc.core.send.ShortMsg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs 001_mcc's jobs against the mccdb that mccdb.sql loads; this connection reads back rows
 * beside the project's own.
 */
public class SMSServiceTest {

	private Connection db;

	@Before
	public void setUp() throws Exception {
		db = MccDb.open();
	}

	@After
	public void tearDown() throws Exception {
		db.close();
	}

	@Test
	public void sendStoresOneRowOnTheFirstValidRoute() throws Exception {
		// The apostrophe and backslash must come back unchanged in the stored row, so the service
		// has to carry them through SQL without losing or doubling them.
		long id = SMSService.getInstance().sendSMS("13900000001", "它's \\ hello", 1);

		assertTrue(id > 0);
		// The fields after the text read as one part, sequence 1, route 1 and DestAddr 10690001.
		assertEquals(Arrays.asList(new String[] { "13900000001|它's \\ hello|1|1|1|10690001" }), MccDb.rows(db, "ForeignKey", new Long(id)));
	}

	@Test
	public void sendReopensAConnectionTheServerClosed() throws Exception {
		ISMSService service = SMSService.getInstance();
		assertTrue(service.sendSMS("13900000006", "before", 1) > 0);
		// Selects every server connection except this test's own, so the kill loop drops the
		// service's connection without touching db.
		ResultSet rs = db.createStatement().executeQuery("select ID from information_schema.PROCESSLIST where ID <> connection_id()");
		while (rs.next()) {
			MccDb.update(db, "kill ?", new Object[] { new Long(rs.getLong(1)) });
		}
		// The result is not asserted because this send meets the killed connection; only the next
		// send has to succeed.
		service.sendSMS("13900000006", "killed", 1);

		long id = service.sendSMS("13900000006", "after", 1);
		assertTrue(id > 0);
		assertEquals(1, MccDb.rows(db, "ForeignKey", new Long(id)).size());
	}

	@Test
	public void longTextIsStoredInNumberedParts() throws Exception {
		String chinese = MccDb.text("中文短信拆分", 140);
		long id = SMSService.getInstance().sendSMS("13900000002", chinese, 1);

		// The 140 chars split at 65 per part behind a "(n/3)" prefix: 0-65, 65-130 and the last 10
		// chars, so pktotal is 3 and pksequence runs from 1 to 3.
		assertEquals(Arrays.asList(new String[] { "13900000002|(1/3)" + chinese.substring(0, 65) + "|3|1|1|10690001",
				"13900000002|(2/3)" + chinese.substring(65, 130) + "|3|2|1|10690001",
				"13900000002|(3/3)" + chinese.substring(130) + "|3|3|1|10690001" }), MccDb.rows(db, "ForeignKey", new Long(id)));
	}

	@Test
	public void listSendStoresEachNumberAndANullListNothing() throws Exception {
		// nanoTime makes the text unique, so the Content lookup finds only this run's rows.
		String text = "list " + System.nanoTime();
		ISMSService service = SMSService.getInstance();

		assertEquals(0, service.sendSMS(Arrays.asList(new String[] { "13900000003", "13900000004" }), text, 1));
		assertEquals(Arrays.asList(new String[] { "13900000003|" + text + "|1|1|1|10690001",
				"13900000004|" + text + "|1|1|1|10690001" }), MccDb.rows(db, "Content", text));
		// A null list still returns 0 and must add no row, which the unchanged count of 2 below
		// checks.
		assertEquals(0, service.sendSMS((List) null, text, 1));
		assertEquals(2, MccDb.rows(db, "Content", text).size());
	}

	@Test
	public void queryStatusFoldsStatusIntoItsBand() throws Exception {
		ISMSService service = SMSService.getInstance();
		long id = service.sendSMS("13900000005", "status", 1);
		assertEquals(100, service.queryStatus(id));

		// Negative keys cannot clash with real ids, which the sends here expect to be positive. A
		// waiting Status of 250 and 450 should report 200 and 400.
		MccDb.update(db, "insert into fund_sendsms_waitsend (ForeignKey, Status) values (?, 250), (?, 450)",
				new Object[] { new Long(-id), new Long(-id - 1) });
		assertEquals(200, service.queryStatus(-id));
		assertEquals(400, service.queryStatus(-id - 1));
		// No row holds this key, so the expected status is 0.
		assertEquals(0, service.queryStatus(Long.MIN_VALUE));

		// With the table renamed the query fails and 900 is expected; finally restores the name,
		// and the send after it shows the failure left the service usable.
		MccDb.update(db, "rename table fund_sendedsms to fund_sendedsms_away", new Object[0]);
		try {
			assertEquals(900, service.queryStatus(id));
		} finally {
			MccDb.update(db, "rename table fund_sendedsms_away to fund_sendedsms", new Object[0]);
		}
		assertTrue(service.sendSMS("13900000005", "after a failed query", 1) > 0);
	}

	@Test
	public void longMsgNumbersPartsByTheirCount() throws Exception {
		// 65*11+1 = 716 chars make 11 full parts of 65 plus one of a single char, 12 in all;
		// 65*99+1 = 6436 make 100.
		List twelve = new LongMsg(MccDb.text("中", 65 * 11 + 1), 70, 140).getShortMsgs();
		List hundred = new LongMsg(MccDb.text("中", 65 * 99 + 1), 70, 140).getShortMsgs();

		assertEquals(12, twelve.size());
		assertEquals("(1.)" + MccDb.text("中", 65), ((ShortMsg) twelve.get(0)).getMsg());
		assertEquals("(12E)中", ((ShortMsg) twelve.get(11)).getMsg());
		assertEquals(100, hundred.size());
		// At 100 parts the prefix loses its leading parenthesis, "1.)" rather than "(1.)", and the
		// last part carries "E)" after its number.
		assertEquals("1.)" + MccDb.text("中", 65), ((ShortMsg) hundred.get(0)).getMsg());
		assertEquals("100E)中", ((ShortMsg) hundred.get(99)).getMsg());
	}
}
