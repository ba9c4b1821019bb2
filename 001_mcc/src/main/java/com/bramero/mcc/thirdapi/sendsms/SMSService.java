/*
 * Queues text messages by writing rows into MySQL tables and looks up their status later.
 * getInstance builds one shared instance whose constructor reads /smsapi.properties, opens the
 * shared connection and loads the active route and return number. Any failure there is kept in
 * errorNo, and every later send returns it. A send turns each recipient into an SMSPacket;
 * splitLongSMS cuts its content into numbered parts through LongMsg, and saveSMS inserts the parts
 * with batched multi-row statements. queryStatus opens its own connection and reads the status by
 * the ID that the single-recipient send returned.
 */
package com.bramero.mcc.thirdapi.sendsms;

import com.bramero.mcc.core.send.LongMsg;
import com.bramero.mcc.core.send.ShortMsg;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class SMSService implements ISMSService {
	private String driver;

	private String url;

	private String username;

	private String password;

	private static ISMSService service;
	
	private String returnPhone;
	
	private int routeid;
	
	/**
	 * Shared counter: sendSMS reads it into the message ID, and splitLongSMS advances it once per
	 * packet.
	 */
	private static int msgID = 1; 
	
	/**
	 * Send results below zero are these error codes; ERR_OK is zero.
	 */
	public static final int ERR_OK = 0;
	
	public static final int ERR_DB_ERROR = -1;
	
	public static final int ERR_CLASS_NOT_EXISTS = -2;
	
	public static final int ERR_CONFIG_SID = -3;

	/**
	 * Set by the constructor only, and nothing resets it, so sends keep returning it afterwards.
	 */
	private int errorNo = ERR_OK;

	/**
	 * Opened in the constructor and reused by saveSMS for every batch, which opens it again once the
	 * driver finds it closed; this class never closes it.
	 */
	private static Connection con = null;

	/**
	 * If the resource is missing, props stays empty and every setting below takes its default.
	 */
	private SMSService() {
		Properties props = new Properties();
		try {
			InputStream is = this.getClass().getResourceAsStream("/smsapi.properties");
			if (is != null){
				props.load(is);
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("加载系统配置文件失败！");
		}
		driver = "com.mysql.jdbc.Driver";

		// jdbc:mysql://<host>:<port>/<db_name>
		StringBuffer sb = new StringBuffer("jdbc:mysql://");
		sb.append(props.getProperty("server", "127.0.0.1")).
		append(":").append(props.getProperty("port", "3306")).
		append("/").append(props.getProperty("database", "mccdb"));
		 
		url = sb.toString();
		username = props.getProperty("username", "root");
		password = props.getProperty("password", "CHANGE_ME");
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			con = getConnection();
			// Only the first valid route row is read; if there is none, errorNo becomes
			// ERR_CONFIG_SID and sends are refused.
			pstmt = con.prepareStatement("select RouteID, ReturnPhone from fund_route where IsValid = 1");
			rs = pstmt.executeQuery();
			if (rs.next()){
				routeid = rs.getInt(1);
				returnPhone = rs.getString(2);
			} else {
				errorNo = ERR_CONFIG_SID;
				System.err.println("系统出错：获取路由ID或企业特服号失败!");
			}
		}catch (ClassNotFoundException e) {
			errorNo = ERR_CLASS_NOT_EXISTS;
			System.err.println(new StringBuffer("系统出错：").append(
					e.getMessage()).toString());
		} catch (SQLException e) {
			errorNo = ERR_DB_ERROR;
			System.err.println(new StringBuffer("系统出错：").append(e.getMessage())
					.toString());
		}finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			rs = null;
			pstmt = null;
		}
	}

	/**
	 * Replaces every literal occurrence of sFind, scanning left to right and resuming after each
	 * match, so inserted text is never rescanned; replacing ' with \' in a'b'c gives a\'b\'c.
	 */
	private static String replace(String sSrc, String sFind, String sRep) {
		if (sSrc == null || sSrc.length() == 0)
			return sSrc;
		if (sFind == null || sFind.length() == 0)
			return sSrc;
		if (sRep == null)
			sRep = "";
		int iStart = 0;
		int iEnd = 0;
		int iFindLen = sFind.length();
		StringBuffer buf = new StringBuffer();
		while ((iEnd = sSrc.indexOf(sFind, iStart)) >= 0) {
			buf.append(sSrc.substring(iStart, iEnd));
			buf.append(sRep);
			iStart = iEnd + iFindLen;
		}
		buf.append(sSrc.substring(iStart));
		return buf.toString();
	}

	private static String formatSqlString(String content) {
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash just added before each quote.
		String result = replace(content,"\\","\\\\");
		result = replace(result,"'","\\'");
		return result;
	}

	/**
	 * Each call loads the driver class and opens a new connection, which the caller then owns.
	 */
	private Connection getConnection() throws ClassNotFoundException,
			SQLException {
		// 装入JDBC驱动程序
		Class.forName(driver);
		// 建立连接
		return DriverManager.getConnection(url, username, password);
	}

	/**
	 * Consumes the list from the front and inserts its packets in batches of up to 1000 rows, each
	 * batch as one multi-row INSERT in its own transaction. Returns ERR_OK, or the first error
	 * code; on an error it stops at once and leaves the remaining packets in the list.
	 */
	private long saveSMS(List list) {
		long errorNo = ERR_OK;
		StringBuffer insertSQL = new StringBuffer(500);
		insertSQL.append("Insert into fund_sendsms");
		insertSQL.append("(MsgID,MobilePhone,UserId,ServiceID,");
		insertSQL
				.append("FeeUserType,FeePhone,FeeType,FeeCode,Priority,Content,Status,");
		insertSQL
				.append("CreateTime,feeServiceId,DestAddr,smc,SendedCount,");
		insertSQL.append("ForeignKey,RouteId,IsmgStatus,ModuleName,LinkId,OperationType,Reserve1,Reserve2,Reserve3,pktotal,pksequence");
		insertSQL.append(") values");
		StringBuffer valueSQL = new StringBuffer(insertSQL.toString());
		List values = new ArrayList();
		int batchNum = 1000;
		int commitCount = 0;
		while (list.size() > 0) {
			SMSPacket res = (SMSPacket) list.remove(0);
			if (res == null)
				continue;
			batchNum--;
			// Values are bound by position, so the values list must follow the placeholders in
			// exactly this order; FeePhone also takes the mobile number.
			valueSQL.append("(?,?,?,?,?,?,?,?,?,?,?,");
			values.add(res.getMsgId());
			values.add(String.valueOf(res.getMobilePhone()));
			values.add(res.getUserId());
			values.add(res.getServiceId());
			values.add(String.valueOf(res.getFeeUserType()));
			values.add(String.valueOf(res.getMobilePhone()));
			values.add(String.valueOf(res.getFeeType()));
			values.add(String.valueOf(res.getFeeCode()));
			values.add(res.getPriority());
			values.add(String.valueOf(res.getContent()));
			values.add(res.getStatus());
			// A packet without a send time gets the database's now() and binds no value; otherwise
			// one formatted timestamp is bound.
			if (res.getSendTime() == null) {
				valueSQL.append("now(),");
			} else {
				valueSQL.append("?,");
				values.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(res.getSendTime()));
			}
			valueSQL.append("?,?,");
			values.add(String.valueOf(res.getFeeServiceId()));
			values.add(String.valueOf(res.getReturnPhone()));
			// The smc flag is written as a literal 'y' or 'n', not as a bound value.
			if (res.isSMC()) {
				valueSQL.append("'");
				valueSQL.append("y");
				valueSQL.append("',");
			} else {
				valueSQL.append("'");
				valueSQL.append("n");
				valueSQL.append("',");
			}
			valueSQL.append("?,?,?,?,?,?,?,?,?,?,?,?");
			values.add(res.getSendedCount());
			values.add(res.getForeignKey());
			values.add(res.getRouteid());
			values.add(String.valueOf(res.getIsmgStatus()));
			values.add(String.valueOf(res.getModuleName()));
			values.add(String.valueOf(res.getLinkId()));
			values.add(res.getOperationType());
			values.add(String.valueOf(res.getReserve1()));
			values.add(String.valueOf(res.getReserve2()));
			values.add(String.valueOf(res.getReserve3()));
			values.add(res.getPkTotal());
			values.add(res.getPkSequence());
			valueSQL.append("),");			
			commitCount++;
			// 每满1000条或列表处理完时批量提交一次
			if(batchNum !=0 && list.size() !=0){
				continue;
			}else{
			// Drops the comma after the last row group.
			valueSQL.deleteCharAt(valueSQL.length()-1);
			PreparedStatement pstmt = null;
			try {
				if(con == null || con.isClosed()){
					con = this.getConnection();
				}				
				pstmt = con.prepareStatement(valueSQL.toString());
				for (int j = 0; j < values.size(); j++) {
					pstmt.setObject(j + 1, values.get(j));
				}
				
				// Commits only when the reported row count equals the rows in this batch;
				// otherwise the batch is rolled back and the loop goes on with the next one.
				con.setAutoCommit(false);
				int c = pstmt.executeUpdate();
				if(c == commitCount){
					con.commit();
				}else{
					con.rollback();
				}
			} catch (ClassNotFoundException e) {
				errorNo = ERR_CLASS_NOT_EXISTS;
				System.err.println(new StringBuffer("系统出错：").append(
						e.getMessage()).toString());
				try {
					con.rollback();
				} catch (Exception e1) {
				}
			} catch (SQLException e) {
				errorNo = ERR_DB_ERROR;
				System.err.println(new StringBuffer("系统出错：").append(e
						.getMessage()).toString());
				try {
					con.rollback();
				} catch (Exception e1) {
				}
			} finally {
				try {
					if (pstmt != null) {
						pstmt.close();
					}
				} catch (SQLException e) {
				}
				pstmt = null;
				batchNum = 1000;
				
				if (errorNo != ERR_OK)
					return errorNo;
			}
			// Resets the statement to the column list and clears the bound values for the next
			// batch.
			valueSQL.delete(0,valueSQL.length());
			valueSQL.append(insertSQL);
			values.clear();
			commitCount = 0;
			}			
		}
		return errorNo;
	}

	/**
	 * Creates the single shared instance on first use; being synchronized, concurrent first calls
	 * build only one.
	 */
	public synchronized static ISMSService getInstance() {
		if (service == null) {
			service = new SMSService();
			return service;
		}
		return service;
	}

	public synchronized long sendSMS(String mobile, String content, int priority) {
		if (errorNo != ERR_OK){
			return errorNo;
		}
		// 以毫秒时间戳左移10位加序号作为消息ID
		long mid = ((System.currentTimeMillis()<<10) + msgID) % Long.MAX_VALUE;
		// mid becomes the packet's foreign key, which queryStatus matches, and is returned on
		// success; a negative saveSMS result is returned instead.
		SMSPacket packet = newSMSPacket(mobile, content, priority,mid );
		long status = saveSMS(splitLongSMS(packet));
		if (status < ERR_OK)
			return status;
		return mid;
	}

	/**
	 * Every number gets its own packet, all with foreign key 0, and no message ID is returned. The
	 * result is saveSMS's code, which is ERR_OK for a null or empty list.
	 */
	public synchronized long sendSMS(List phones, String content, int priority) {
		if (errorNo != ERR_OK){
			return errorNo;
		}
		List result = new LinkedList();
		for (int i = 0; phones != null && i < phones.size(); i++) {
			SMSPacket packet = newSMSPacket((String) phones.get(i), content,
					priority,0L);
			result.addAll(splitLongSMS(packet));
		}
		return saveSMS(result);
	}

	public synchronized int queryStatus(long mid) {
		// 900 remains when loading the driver, connecting or querying fails.
		int status = 900;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			con = getConnection();
			// The three tables are unioned, and only the first row's status is used.
			pstmt = con.prepareStatement("select status from fund_sendsms where ForeignKey = ? union select status from fund_sendsms_waitsend where ForeignKey = ? union select status from fund_sendedsms where ForeignKey = ?");
			pstmt.setLong(1, mid);
			pstmt.setLong(2, mid);
			pstmt.setLong(3, mid);
			rs = pstmt.executeQuery();
			
			if (rs.next()){
				status = rs.getInt(1);
				// Each status is reduced to the lower bound of its range in ISMSService: 250
				// becomes 200, 301 becomes 300 and 350 becomes 302. Values of 500 and above are
				// returned unchanged.
				if (status < 200){
					status = 100;
				} else if (status < 300){
					status = 200;
				} else if (status < 302){
					status = 300;
				} else if (status < 400){
					status = 302;
				} else if (status < 500){
					status = 400;
				}
			} else {
				status = 0;
			}
		}catch (ClassNotFoundException e) {
			System.err.println(new StringBuffer("系统出错：").append(
					e.getMessage()).toString());
		} catch (SQLException e) {
			System.err.println(new StringBuffer("系统出错：").append(e.getMessage())
					.toString());
		}finally {
			try{
				if (rs != null)
					rs.close();
			} catch (Exception e){}
			try{
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e){}
			try{
				if (con != null)
					con.close();
			} catch (Exception e){}
			rs = null;
			pstmt = null;
			con = null;
		}
		return status;
	}
	
	/**
	 * Gives the packet the next msgID, splits its content with LongMsg at 70 GBK or 140
	 * single-byte characters, and returns one copy per part with the total and a 1-based sequence.
	 * pkTotal counts every part, including any null ones that are skipped.
	 */
	private static List splitLongSMS(SMSPacket packet){
		List list = new ArrayList();
		packet.setMsgId(msgID++);
		LongMsg lm = new LongMsg(packet.getContent(), 70, 140);
		List msgs = lm.getShortMsgs();
		packet.setPkTotal(msgs.size());
		for (int i = 0; i < msgs.size(); i++){
			ShortMsg sm = (ShortMsg)msgs.get(i);
			if (sm != null){
				SMSPacket res = packet.copy();
				res.setPkSequence(i + 1);
				res.setContent(sm.getMsg());
				list.add(res);
			}
		}
		return list;
	}
	
	/**
	 * Route ID and return number come from the route row that the constructor read.
	 */
	private SMSPacket newSMSPacket(String mobile, String content,
			int priority, long mid) {
		SMSPacket packet = new SMSPacket();
		packet.setContent(content);
		packet.setMobilePhone(mobile);
		packet.setPriority(priority);
		packet.setForeignKey(mid);
		packet.setRouteid(routeid);
		packet.setReturnPhone(returnPhone);
		return packet;
	}
}
