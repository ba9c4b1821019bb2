/*
 * Drives the 002_mcc entry points, SMEntry and the SMSService singleton, against a live MySQL
 * database, and reads results back through a separate MccDb connection. setUp opens that
 * connection and calls SMEntry.init before every test. Because init replaces the service's shared
 * connection, a test that closes it (cleanUp, the keeper test) still leaves the next test an open
 * one. Tests that alter fund_route or rename a table restore it in a finally block, since the
 * other tests' expected rows name route 1 with DestAddr 10690001.
 */
package com.bramero.mcc.thirdapi.sendsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bramero.mcc.core.send.LongMsg;
import com.bramero.mcc.core.send.ShortMsg;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs 002_mcc's jobs against the mccdb that mccdb.sql loads; this connection sets up and reads
 * back rows beside the project's own.
 */
public class SMEntryTest {

	private Connection db;

	@Before
	public void setUp() throws Exception {
		db = MccDb.open();
		SMEntry.init();
	}

	@After
	public void tearDown() throws Exception {
		db.close();
	}

	@Test
	public void submitShortMessageStoresOneRowUnderTheReturnedId() throws Exception {
		long id = SMEntry.submitShortMessage("x", "13800000001", "你好 hello");

		assertTrue(id > 0);
		// One row under the returned id: a single part on route 1 with DestAddr 10690001.
		assertEquals(Arrays.asList(new String[] { "13800000001|你好 hello|1|1|1|10690001" }), MccDb.rows(db, "ForeignKey", new Long(id)));
	}

	@Test
	public void longTextIsStoredOneRowPerPart() throws Exception {
		// With no prefix, 150 Chinese chars split 67, 67 and 16, and 300 digits split 134, 134 and
		// 32, twice the Chinese part length.
		String chinese = MccDb.text("中文短信拆分", 150);
		String ascii = MccDb.text("0123456789", 300);
		ISMSService service = SMSService.getInstance();
		long chineseId = service.sendSMS("13800000002", chinese, 1);
		long asciiId = service.sendSMS("13800000002", ascii, 1);

		List parts = MccDb.rows(db, "ForeignKey", new Long(chineseId));
		assertEquals(3, parts.size());
		assertEquals("13800000002|" + chinese.substring(0, 67) + "|3|1|1|10690001", parts.get(0));
		assertEquals("13800000002|" + chinese.substring(67, 134) + "|3|2|1|10690001", parts.get(1));
		assertEquals("13800000002|" + chinese.substring(134) + "|3|3|1|10690001", parts.get(2));
		parts = MccDb.rows(db, "ForeignKey", new Long(asciiId));
		assertEquals("13800000002|" + ascii.substring(0, 134) + "|3|1|1|10690001", parts.get(0));
		assertEquals("13800000002|" + ascii.substring(134, 268) + "|3|2|1|10690001", parts.get(1));
		assertEquals("13800000002|" + ascii.substring(268) + "|3|3|1|10690001", parts.get(2));
	}

	@Test
	public void initAgainClosesTheConnectionItReplaces() throws Exception {
		// Taken before init so the test can check that re-initialising closes the old connection
		// rather than leaving it open.
		Connection replaced = SMSService.getCon();
		SMEntry.init();

		assertTrue(replaced.isClosed());
		assertTrue(SMEntry.submitShortMessage("x", "13800000009", "again") > 0);
	}

	@Test
	public void routeIsTheFirstWhosePatternIsFoundElseTheFirstValid() throws Exception {
		try {
			// Disabling every route first leaves only the two inserted ones valid, so the choice
			// depends on their patterns alone.
			MccDb.update(db, "update fund_route set IsValid = 0", new Object[0]);
			MccDb.update(db, "insert into fund_route (RouteID, ReturnPhone, IsValid, pattern) values (?, ?, 1, ?), (?, ?, 1, ?)",
					new Object[] { new Integer(2), "20002", "^139", new Integer(3), "30003", "^150" });
			ISMSService service = SMSService.getInstance();
			// 15000000003 matches ^150 and goes to route 3; 18600000003 matches neither pattern
			// and falls back to the first valid route, 2.
			long matched = service.sendSMS("15000000003", "route", 1);
			long other = service.sendSMS("18600000003", "route", 1);

			assertEquals(Arrays.asList(new String[] { "15000000003|route|1|1|3|30003" }), MccDb.rows(db, "ForeignKey", new Long(matched)));
			assertEquals(Arrays.asList(new String[] { "18600000003|route|1|1|2|20002" }), MccDb.rows(db, "ForeignKey", new Long(other)));

			MccDb.update(db, "update fund_route set IsValid = 0", new Object[0]);
			// With no valid route left, the send returns ERR_CONFIG_SID instead of an id.
			assertEquals(SMSService.ERR_CONFIG_SID, SMSService.getInstance().sendSMS("13800000003", "none", 1));
		} finally {
			// Puts back the single valid route 1 that the other tests expect.
			MccDb.update(db, "delete from fund_route where RouteID in (2, 3)", new Object[0]);
			MccDb.update(db, "update fund_route set IsValid = 1 where RouteID = 1", new Object[0]);
		}
	}

	@Test
	public void listSendStoresEachNumberAndANullListNothing() throws Exception {
		// nanoTime makes the text unique, so the Content lookup finds only this run's rows.
		String text = "list " + System.nanoTime();
		ISMSService service = SMSService.getInstance();

		assertEquals(0, service.sendSMS(Arrays.asList(new String[] { "13800000004", "13800000005" }), text, 1));
		assertEquals(Arrays.asList(new String[] { "13800000004|" + text + "|1|1|1|10690001",
				"13800000005|" + text + "|1|1|1|10690001" }), MccDb.rows(db, "Content", text));
		assertEquals(0, service.sendSMS((List) null, text, 1));
		assertEquals(2, MccDb.rows(db, "Content", text).size());
	}

	@Test
	public void queryStatusFoldsCommittedStatusIntoItsBand() throws Exception {
		ISMSService service = SMSService.getInstance();
		long id = service.sendSMS("13800000006", "status", 1);
		assertEquals(100, service.queryStatus(id));

		// The test expects a Status of 350 in fund_sendsms to report 302, and 150 in
		// fund_sendedsms to report 100.
		MccDb.update(db, "update fund_sendsms set Status = 350 where ForeignKey = ?", new Object[] { new Long(id) });
		assertEquals(302, service.queryStatus(id));

		// A negative key keeps this row apart from real ids, which are positive.
		MccDb.update(db, "insert into fund_sendedsms (ForeignKey, Status) values (?, 150)", new Object[] { new Long(-id) });
		assertEquals(100, service.queryStatus(-id));
		assertEquals(0, service.queryStatus(Long.MIN_VALUE));

		// With the table renamed the query fails and 900 is expected; finally restores the name.
		MccDb.update(db, "rename table fund_sendedsms to fund_sendedsms_away", new Object[0]);
		try {
			assertEquals(900, service.queryStatus(id));
		} finally {
			MccDb.update(db, "rename table fund_sendedsms_away to fund_sendedsms", new Object[0]);
		}
		// A send after the failed query shows the service still works.
		assertTrue(service.sendSMS("13800000006", "after a failed query", 1) > 0);
	}

	@Test
	public void getAMessageGivesEachUnreadMessageOnceAndMarksItRead() throws Exception {
		// Drains unread messages left by earlier runs, so the two inserted below are the only ones
		// returned.
		while (SMEntry.getAMessage("x") != null) {
		}
		assertNull(SMEntry.getAMessage("x"));

		MccDb.update(db, "insert into fund_receivedsms (Content, ReceivedTime, MobilePhone, destAddr) values (?, now(), ?, ?), (?, now(), ?, ?)",
				new Object[] { "上行一", "13800000007", "10690001", "second", "13800000008", "10690001" });
		// Messages come back in insert order, one per call, and a third call finds nothing.
		SMReceivedBean first = SMEntry.getAMessage("x");
		SMReceivedBean second = SMEntry.getAMessage("x");

		assertNotNull(first);
		assertNotNull(second);
		assertEquals("上行一|13800000007|10690001", first.getSMContent() + "|" + first.getOrgAddr() + "|" + first.getDestAddr());
		assertEquals("second|13800000008", second.getSMContent() + "|" + second.getOrgAddr());
		assertNull(SMEntry.getAMessage("x"));
		// The delivered message must now have Reserve3 set to "1" in the table.
		PreparedStatement ps = db.prepareStatement("select Reserve3 from fund_receivedsms where msgId = ?");
		ps.setInt(1, first.getSMId());
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("1", rs.getString(1));
		ps.close();

		// Polling a missing table returns null rather than throwing, and the submit afterwards
		// shows sending still works.
		MccDb.update(db, "rename table fund_receivedsms to fund_receivedsms_away", new Object[0]);
		try {
			assertNull(SMEntry.getAMessage("x"));
		} finally {
			MccDb.update(db, "rename table fund_receivedsms_away to fund_receivedsms", new Object[0]);
		}
		assertTrue(SMEntry.submitShortMessage("x", "13800000008", "after a failed poll") > 0);
	}

	@Test
	public void cleanUpClosesTheSharedConnection() throws Exception {
		SMEntry.cleanUp();

		assertTrue(SMSService.getCon().isClosed());
	}

	@Test
	public void keeperReopensAClosedConnection() throws Exception {
		SMSService.getCon().close();
		// As a daemon, the keeper thread cannot keep the JVM running once the tests end.
		Thread keeper = new Thread(new ConnnectionKeeper());
		keeper.setDaemon(true);
		keeper.start();
		// The interrupt is sent at once, yet the keeper is still expected to reopen the
		// connection.
		keeper.interrupt();

		// Polls up to 100 times at 100 ms, about 10 s, for the reopen.
		for (int i = 0; i < 100 && SMSService.getCon().isClosed(); i++) {
			Thread.sleep(100);
		}
		assertFalse(SMSService.getCon().isClosed());
	}

	@Test
	public void longMsgFallsBackToTheMaximaAndMainPrintsItsSample() throws Exception {
		// Given 20 and 200, 400 digits are expected to split into parts of 154, 154 and 92 chars,
		// 400 in all, with encoding type 0.
		LongMsg lm = new LongMsg(MccDb.text("0123456789", 400), 20, 200);
		List parts = lm.getShortMsgs();
		assertEquals(3, lm.getShortMsgSize());
		assertEquals(154, ((ShortMsg) parts.get(0)).getMsg().length());
		assertEquals(92, ((ShortMsg) parts.get(2)).getMsg().length());
		assertEquals(0, ((ShortMsg) parts.get(2)).getEncodType());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures main's printout as UTF-8; finally restores the real System.out even if main
		// throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			LongMsg.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString("UTF-8").split("\n");
		// Four lines are expected, and only the tails of the second and fourth are checked.
		assertEquals(4, lines.length);
		assertTrue(lines[1].endsWith("  67  8"));
		assertTrue(lines[3].endsWith("  16  8"));
	}
}
