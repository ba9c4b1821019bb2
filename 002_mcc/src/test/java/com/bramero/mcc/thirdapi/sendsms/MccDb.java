package com.bramero.mcc.thirdapi.sendsms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The tests' own connection to the mccdb of smsapi.properties, beside the project's; both parts'
 * tests set up and read back rows through it.
 */
public class MccDb {

	public static Connection open() throws Exception {
		Properties p = new Properties();
		p.load(MccDb.class.getResourceAsStream("/smsapi.properties"));
		return DriverManager.getConnection("jdbc:mysql://" + p.getProperty("server") + ":" + p.getProperty("port") + "/"
				+ p.getProperty("database"), p.getProperty("username"), p.getProperty("password"));
	}

	public static void update(Connection db, String sql, Object[] args) throws Exception {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		ps.executeUpdate();
		ps.close();
	}

	/** The first length chars of piece repeated. */
	public static String text(String piece, int length) {
		StringBuffer sb = new StringBuffer();
		while (sb.length() < length) {
			sb.append(piece);
		}
		return sb.substring(0, length);
	}

	/** Each fund_sendsms row as "MobilePhone|Content|pktotal|pksequence|RouteId|DestAddr", in sequence order. */
	public static List rows(Connection db, String where, Object key) throws Exception {
		PreparedStatement ps = db.prepareStatement("select MobilePhone, Content, pktotal, pksequence, RouteId, DestAddr"
				+ " from fund_sendsms where " + where + " = ? order by MobilePhone, pksequence");
		ps.setObject(1, key);
		ResultSet rs = ps.executeQuery();
		List list = new ArrayList();
		while (rs.next()) {
			list.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getInt(3) + "|" + rs.getInt(4) + "|"
					+ rs.getInt(5) + "|" + rs.getString(6));
		}
		ps.close();
		return list;
	}
}
