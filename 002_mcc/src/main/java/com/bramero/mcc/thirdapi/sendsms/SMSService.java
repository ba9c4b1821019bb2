/*
 * Stores outgoing SMS messages as rows in a MySQL table and reads back delivery status and
 * incoming messages, all over one static JDBC connection. The constructor reads connection
 * settings from a classpath properties file and loads the active routes; a failure there sets an
 * error code that makes both sendSMS methods return that code at once. Sending builds a packet per
 * phone, picks a route by regex, splits the content into numbered parts and writes them with
 * multi-row inserts. queryStatus folds stored status codes into coarse buckets, and getReceivedSms
 * hands out one unflagged incoming message and then flags it. Methods that find the shared
 * connection null or closed open a new one and store it back in the static field.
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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSService implements ISMSService {
	private String driver;

	private String url;

	private String username;

	private String password;

	/**
	 * Holds the latest instance; getInstance replaces it on every call.
	 */
	private static ISMSService service;

	/**
	 * Static counter that splitLongSMS assigns as MsgId and then increments; sendSMS also adds it
	 * into the message key.
	 */
	private static int msgID = 1;

	/**
	 * Each entry is a map with keys routeID, returnPhone and pattern, kept in the order the query
	 * returned them; getRoute falls back to the first.
	 */
	private List routes = new ArrayList();

	public static final int ERR_OK = 0;

	public static final int ERR_DB_ERROR = -1;

	public static final int ERR_CLASS_NOT_EXISTS = -2;

	public static final int ERR_CONFIG_SID = -3;

	/**
	 * Set only by the constructor and closeConnection; while it is non-zero both sendSMS methods
	 * return it without touching the database.
	 */
	private int errorNo = ERR_OK;

	/**
	 * Static, so every instance shares it, and getInstance closes it before building a new
	 * instance.
	 */
	private static Connection con = null;
	
	private static SimpleDateFormat dateFormater = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
	
	private static final String ROYASOFT = "[acmesoft]";
	
	/**
	 * True only while saveSMS runs executeUpdate; its finally block sets it back to false.
	 */
	public static boolean isNeedBlockCon = false;

	private SMSService() {
		// 读取数据库配置
		Properties props = new Properties();

		try {
			// 加载配置文件
			InputStream is = this.getClass()
					.getResourceAsStream("/smsapi.properties");

			if (is != null) {
				props.load(is);

				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("加载系统配置文件失败！");
		}

		driver = "com.mysql.jdbc.Driver";
		
		StringBuffer sb = new StringBuffer("jdbc:mysql://");
		sb.append(props.getProperty("server", "127.0.0.1")).append(":").append(
						props.getProperty("port", "3306")).append("/").append(
						props.getProperty("database", "mccdb"));
		url = sb.toString();
		username = props.getProperty("username", "root");
		password = props.getProperty("password", "<password>");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			//获取数据库连接
			con = getConnection();
			// The connection opened here is kept in the static field and not closed by the
			// constructor, so later calls reuse it.
			pstmt = con.prepareStatement("select RouteID, ReturnPhone,pattern from fund_route where IsValid = 1");
			
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				Map route = new HashMap();
				
				route.put("routeID", new Integer(rs.getInt(1)));
				route.put("returnPhone", rs.getString(2));
				route.put("pattern", rs.getString(3));
				
				routes.add(route);
			}
			
			// With no valid route getRoute would have nothing to return, so the error code blocks
			// sends instead.
			if (routes.size() == 0) {
				errorNo = ERR_CONFIG_SID;
				System.err.println("系统出错：获取路由ID或企业特服号失败!");
			}
		} catch (ClassNotFoundException e) {
			errorNo = ERR_CLASS_NOT_EXISTS;
			System.err.println("系统出错：" + e.getMessage());
		} catch (SQLException e) {
			errorNo = ERR_DB_ERROR;
			System.err.println("系统出错：" + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
		}
	}

	/**
	 * Replaces every non-overlapping occurrence of sFind from left to right; for example
	 * replace("aaa", "aa", "b") finds a match at 0, appends "b", moves to index 2, finds none and
	 * appends "a", giving "ba". A null or empty source or search string returns the source
	 * unchanged, and a null replacement deletes the matches.
	 */
	private static   String replace(String sSrc, String sFind, String sRep) {
		//检查参数是否有效
		if (sSrc == null || sSrc.length() == 0)
			return sSrc;
		if (sFind == null || sFind.length() == 0)
			return sSrc;
		if (sRep == null)
			sRep = "";
		//需要的变量
		int iStart = 0, iEnd = 0, iFindLen = sFind.length();
		//使用StringBuffer来提高性能
		StringBuffer buf = new StringBuffer();
		//替换所有的子串
		while ((iEnd = sSrc.indexOf(sFind, iStart)) >= 0) {
			buf.append(sSrc.substring(iStart, iEnd));
			buf.append(sRep);
			iStart = iEnd + iFindLen;
		}
		//将剩余的字符串添加到最后
		buf.append(sSrc.substring(iStart));
		return buf.toString();
	}
	

	/**
	 * Loads the driver class and opens a new connection on every call; callers decide whether to
	 * keep it in the static field.
	 */
	public Connection getConnection() throws ClassNotFoundException,
			SQLException {
		// 1.加载JDBC驱动
		Class.forName(driver);

		// 2.创建连接
		Connection conn = DriverManager.getConnection(url, username, password);

		return conn;
	}

	/**
	 * Drains the list from the front and writes the packets as multi-row INSERT statements of up
	 * to 1000 rows. Mobile phone (twice, as MobilePhone and FeePhone), content and return phone go
	 * in as ? placeholders whose values are queued in params in the same order; the other columns
	 * are written into the SQL text.
	 */
	private long saveSMS(List list) {
		logInfo("[saveSMS]");
		// This local errorNo shadows the field, so a failed batch is returned to the caller but
		// does not block later sends the way a constructor error does.
		long errorNo = ERR_OK;
		
		StringBuffer insertSQL = new StringBuffer(500);
	
		insertSQL.append("Insert into fund_sendsms");
		insertSQL.append("(MsgID,MobilePhone,UserId,ServiceID,");
		insertSQL.append("FeeUserType,FeePhone,FeeType,FeeCode,Priority,Content,Status,");
		insertSQL.append("CreateTime,feeServiceId,DestAddr,smc,SendedCount,");
		insertSQL.append("ForeignKey,RouteId,IsmgStatus,ModuleName,LinkId,OperationType,Reserve1,Reserve2,Reserve3,pktotal,pksequence) values");
		
		StringBuffer valueSQL1 = new StringBuffer(insertSQL.toString());
		List params = new ArrayList();
		
		int batchNum =1000;
		int commitCount = 0;
		
		while (list.size() > 0) {
			SMSPacket res = (SMSPacket) list.remove(0);
			
			if(res==null)
			{
			continue;
			}
			// Null packets are skipped before this, so they do not count toward the 1000-row
			// batch.
			batchNum--;
			
			//设置值
			
			valueSQL1.append("(");//1
			valueSQL1.append(res.getMsgId());
			valueSQL1.append(",");//2
			valueSQL1.append("?,");//3
			params.add(res.getMobilePhone());
			valueSQL1.append(res.getUserId());
			valueSQL1.append(",");//4
			valueSQL1.append(res.getServiceId());
			valueSQL1.append(",");//5
			valueSQL1.append("'");
			valueSQL1.append(res.getFeeUserType());
			valueSQL1.append("',");//6
			valueSQL1.append("?,");//7
			params.add(res.getMobilePhone());
			valueSQL1.append("'");
			valueSQL1.append(res.getFeeType());
			valueSQL1.append("',");//8
			valueSQL1.append("'");
			valueSQL1.append(res.getFeeCode());
			valueSQL1.append("',");//9
			valueSQL1.append(res.getPriority());
			valueSQL1.append(",");//10
			valueSQL1.append("?,");//11
			params.add(res.getContent());
			valueSQL1.append(res.getStatus());
			valueSQL1.append(",");//12
			// A packet without a send time gets the database's now() as CreateTime.
			valueSQL1.append(res.getSendTime()==null?"now()," : ("'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(res.getSendTime()) + "',"));
			valueSQL1.append("'");
			valueSQL1.append(res.getFeeServiceId());
			valueSQL1.append("',");//13
			valueSQL1.append("?,");//14
			params.add(res.getReturnPhone());
			if (res.isSMC()) {
			valueSQL1.append("'");
			valueSQL1.append("y");
			valueSQL1.append("',");//15
			} else {
				valueSQL1.append("'");
				valueSQL1.append("n");
				valueSQL1.append("',");//15
		
			}
			valueSQL1.append(res.getSendedCount());
			valueSQL1.append(",");//16
			valueSQL1.append(res.getForeignKey());
			valueSQL1.append(",");//17
			valueSQL1.append(res.getRouteid());
			valueSQL1.append(",");//18
			valueSQL1.append("'");
			valueSQL1.append(res.getIsmgStatus());
			valueSQL1.append("',");//19
			valueSQL1.append("'");
			valueSQL1.append(res.getModuleName());
			valueSQL1.append("',");//20
			valueSQL1.append("'");
			valueSQL1.append(res.getLinkId());
			valueSQL1.append("',");//21
			valueSQL1.append(res.getOperationType());
			valueSQL1.append(",");//22
			valueSQL1.append("'");
			valueSQL1.append(res.getReserve1());
			valueSQL1.append("',");//23
			valueSQL1.append("'");
			valueSQL1.append(res.getReserve2());
			valueSQL1.append("',");//24
			valueSQL1.append("'");
			valueSQL1.append(res.getReserve3());
			valueSQL1.append("',");//25
			valueSQL1.append(res.getPkTotal());
			valueSQL1.append(",");//26
			valueSQL1.append(res.getPkSequence());
			
			valueSQL1.append("),");//27
			
			commitCount++;
			
			
			//批量量提交
			if(batchNum == 0 || list.size() == 0)
			{
				// Removes the comma after the last "(...)" group so the statement ends cleanly.
				valueSQL1.deleteCharAt(valueSQL1.length() - 1);

				PreparedStatement pstmt = null;
				
				try {
					if (con==null||con.isClosed()){
						System.err.println("连接关闭，重新连接！");
						con =  getConnection();
					}
					
					//设置自动提交为false
					try {
						con.setAutoCommit(false);
					} catch (SQLException sqle) {
						logErr("Exception occured,about to reconnect！" + sqle.getMessage());
						con =  getConnection();
						con.setAutoCommit(false);
					}
					
					pstmt = con.prepareStatement(valueSQL1.toString());
					for (int p = 0; p < params.size(); p++) {
						pstmt.setString(p + 1, (String) params.get(p));
					}
					isNeedBlockCon = true;
					int c = pstmt.executeUpdate();
					
					// Commits only when the affected row count equals the rows appended, for
					// example 1000 appended and 1000 inserted; otherwise the batch is rolled back
					// and the returned code stays ERR_OK.
					if(c == commitCount)
					{
						con.commit();
					}
					else
					{
						con.rollback();
					}
				} catch (ClassNotFoundException e) {
					errorNo = ERR_CLASS_NOT_EXISTS;
					logErr("系统出错：" + e.getMessage());
					
					try {
						con.rollback();
					} catch(Exception ex){}
				} catch (SQLException e) {
					errorNo = ERR_DB_ERROR;
					logErr("系统出错：" + e.getMessage());
					
					try {
						con.rollback();
					} catch(Exception ex){}
				} finally {
					isNeedBlockCon = false;
					try {
						if (pstmt != null) {
							pstmt.close();
						}
					} catch (SQLException e) {
					}
					pstmt = null;
					batchNum = 1000;
					
					// On an error the method returns here and the remaining packets stay in the
					// list; batches already committed stay in the table.
					if (errorNo != ERR_OK) {
						// 只要有一个发生错误，都要返回错误
						return errorNo;
					}
				}
				
				// Resets the statement to the bare INSERT header and clears the bound values and
				// count for the next batch.
				valueSQL1.delete(0, valueSQL1.length());
				valueSQL1.append(insertSQL);
				params.clear();
				commitCount = 0;
			}
		}
		
		return errorNo;
	}

	/**
	 * Every call builds a new instance, reloading properties and routes and closing and replacing
	 * the shared static connection.
	 */
	public synchronized static ISMSService getInstance() {
		if (service == null) {
			service = new SMSService();
		} else {
			// Closes the shared connection first; the new constructor then opens and stores a
			// fresh one.
			service.closeConnection();
			service = null;
			service = new SMSService();
		}

		return service;
	}

	public synchronized long sendSMS(String mobile, String content, int priority) {
		if (errorNo != ERR_OK) {
			return errorNo;
		}
		
		// Shifts the current millis left by 10 bits (multiplies by 1024) and adds the counter; for
		// example millis 1000 and counter 5 give 1024005. The value becomes the ForeignKey of
		// every part, which queryStatus looks up.
		long mid = ((System.currentTimeMillis() << 10) + msgID) % Long.MAX_VALUE;
		SMSPacket packet = newSMSPacket(mobile, content, priority, mid);
		
		long status = saveSMS(splitLongSMS(packet));
		// Error codes are negative, so any negative result is passed back in place of the key.
		if (status < ERR_OK) {
			return status;
		} else {
			return mid;
		}
	}

	/**
	 * Every packet gets ForeignKey 0, and the result is saveSMS's code (0 on success) rather than
	 * a message key. A null or empty phone list leaves nothing to save and returns 0.
	 */
	public synchronized long sendSMS(List phones, String content, int priority) {
		if (errorNo != ERR_OK) {
			return errorNo;
		}
		
		List result = new LinkedList();
		SMSPacket packet = null;
		
		for (int i = 0; phones != null && i < phones.size(); i++) {
			packet =newSMSPacket((String) phones.get(i), content, priority, 0);
			result.addAll(splitLongSMS(packet));
		}
		
		return saveSMS(result);
	}

	public synchronized int queryStatus(long mid) {
		logInfo("[queryStatus]");
		// Kept as the result when a database error occurs.
		int status = 900;
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			//获取数据库连接
			if (con==null||con.isClosed()){
				logErr("连接关闭，重新连接！");
				con =  getConnection();
			}
			// Ends any transaction left open on the shared connection, so the read sees what is
			// committed.
			con.setAutoCommit(true);
			
			// Searches the three tables for the key; only the first row of the union is used, and
			// without ORDER BY the row order is up to the database.
			pstmt = con.prepareStatement("select status from fund_sendsms where ForeignKey = ? union select status from fund_sendsms_waitsend where ForeignKey = ? union select status from fund_sendedsms where ForeignKey = ?");
			pstmt.setLong(1, mid);
			pstmt.setLong(2, mid);
			pstmt.setLong(3, mid);
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				status = rs.getInt(1);
				
				//转换状态（SDK状态自定义规则）
				if (status < 200) {
					status = 100;
				} else if (status < 300) {
					status = 200;
				} else if (status < 302) {
					status = 300;
				} else if (status < 400) {
					status = 302;
				} else if (status < 500) {
					status = 400;
				}
			} else {
				// No row in any of the tables gives 0.
				status = 0;
			}
		} catch (ClassNotFoundException e) {
			logErr("系统出错：" + e.getMessage());
		} catch (SQLException e) {
			logErr("系统出错：" + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
		}
		
		return status;
	}

	/**
	 * Reads at most one incoming message whose Reserve3 is still null and flags it through
	 * updateReceivedSms before returning it. No pending row gives null; if flagging fails null is
	 * returned too and the row stays unflagged, so a later call reads it again.
	 */
	public synchronized SMReceivedBean getReceivedSms() {
		SMReceivedBean  smsMO =null;
		List list = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			//获取数据库连接
			if (con==null||con.isClosed()) {
				logErr("连接关闭，重新连接！");
				con =  getConnection();
			}		
			con.setAutoCommit(true);
			
			String sql="select msgId,Content,ReceivedTime,MobilePhone,destAddr from fund_receivedsms where Reserve3 is null limit 0,1";
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				smsMO =new SMReceivedBean();
				
				smsMO.setSMId(rs.getInt(1));
				smsMO.setSMContent(rs.getString(2));
				smsMO.setRecvTime(rs.getTimestamp(3));
				smsMO.setOrgAddr(rs.getString(4));
				smsMO.setDestAddr(rs.getString(5));
				list.add(smsMO);
			} 
			// An empty list makes updateReceivedSms return 1, so smsMO, still null, is returned.
			int statu =updateReceivedSms(list);
			if(statu==0)
			{
				return null;
			}
		} catch (ClassNotFoundException e) {
			logErr("系统出错：" + e.getMessage());
			return null;
		} catch (SQLException e) {
			logErr("系统出错：" + e.getMessage());
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
		}
		
		return smsMO;
	}
	
	/**
	 * Sets Reserve3 to 1 for each message id in one transaction; returns 0 after a rollback when
	 * the database or driver fails, 1 otherwise.
	 */
	private  int updateReceivedSms(List list)
	{
		
		int returnFlag=1;
	    PreparedStatement pstmt1 = null;
		
		try {			 
			//获取数据库连接
			if (con == null || con.isClosed()) {
				logErr("连接关闭，重新连接！");
				con = getConnection();				
			}
			
			//设置自动提交为false
			try {
				// Same retry as in saveSMS: one reconnect if auto-commit cannot be switched off.
				con.setAutoCommit(false);
			} catch (SQLException sqle) {
				logErr("Exception occured,about to reconnect！" + sqle.getMessage());
				con = getConnection();
				con.setAutoCommit(false);
			}
			 
			pstmt1 = con.prepareStatement("update fund_receivedsms set Reserve3=1  where msgId = ?");
			// An empty list commits nothing and still returns 1. The reads switch auto-commit back
			// on before they run.
			if(list!=null&&list.size()>0)
			{
				SMReceivedBean smsMO =null;
				for (int i = 0; i < list.size(); i++) {
					smsMO =(SMReceivedBean) list.get(i);
					pstmt1.setInt(1, smsMO.getSMId());
					pstmt1.executeUpdate();
				}
				con.commit();
				return returnFlag;
			}
		} catch (ClassNotFoundException e) {
			returnFlag=0;
			
			try {
				con.rollback();
			} catch(SQLException ex){}
			logErr("系统出错：" + e.getMessage());
		} catch (SQLException e) {
			returnFlag=0;
			
			try {
				con.rollback();
			} catch(SQLException ex){}
			logErr("系统出错：" + e.getMessage());
		} finally {
			
			try {
				if (pstmt1 != null) {
					pstmt1.close();
				}
			} catch (Exception e) {
			}

			pstmt1 = null;
		}
		return returnFlag;
	}

	/**
	 * A failed close sets errorNo, which blocks later sends on this instance.
	 */
	public void closeConnection() {
		try {
			if (con != null && !con.isClosed()) {
				// 连接不为空且不是已经关闭的连接
				con.close();
			}
		} catch (SQLException e) {
			errorNo = ERR_DB_ERROR;
			logErr("系统出错：" + e.getMessage());
		}
	}

	// 拆分长短信
	private static List splitLongSMS(SMSPacket packet) {
		List list = new ArrayList();
		
		// The id is set before copying, so every part carries the same MsgId; the counter advances
		// once per packet, not per part.
		packet.setMsgId(msgID++);
		
		LongMsg lm = new LongMsg(packet.getContent(), 70, 140);
		List msgs = lm.getShortMsgs();
		
		// The total counts every part returned, including null parts that the loop skips, and
		// sequence numbers keep their positions, so skipped parts leave gaps.
		packet.setPkTotal(msgs.size());
		
		for(int i = 0; i < msgs.size(); i++) {
			ShortMsg sm = (ShortMsg) msgs.get(i);
			if(sm == null)
				continue;
			
			SMSPacket res = packet.copy();
			
			res.setPkSequence(i + 1);
			res.setContent(sm.getMsg());
			list.add(res);
		}
		
		return list;
	}

	private SMSPacket newSMSPacket(String mobile, String content, int priority, long mid)  {
		SMSPacket packet = new SMSPacket();
		packet.setContent(content);
		packet.setMobilePhone(mobile);
		packet.setPriority(priority);
		packet.setForeignKey(mid);
		
		// routes is non-empty here because an empty list sets errorNo in the constructor and the
		// send methods return before this point.
		Map route = getRoute(mobile);
		
		packet.setRouteid(Integer.parseInt(route.get("routeID").toString()));
		packet.setReturnPhone(route.get("returnPhone").toString());
		
		return packet;
	}
	
	/**
	 * Returns the first route whose pattern is found anywhere in the number (find, not a
	 * whole-string match), else the first route. With patterns "^13" then "^15", "15912345678"
	 * picks the second route and "18800000000" falls back to the first. Each pattern is compiled
	 * again on every call.
	 */
	private Map getRoute(String mobile) {
		Map route = null;
		
		if (routes.size() > 0) {
			route = (Map) routes.get(0);
		}
		
		for (int i = 0; i < routes.size(); i++) {
			//1.正则表达式，进行模式匹配
			Pattern p = Pattern.compile(((Map)routes.get(i)).get("pattern").toString());
			Matcher m = p.matcher(mobile);
	        boolean result = m.find();
	        
	        if (result) {
	        	route = (Map) routes.get(i);
	        	break;
	        }
		}

		return route;
	}

	/**
	 * Prefixes the current time and a fixed tag to the line; logErr does the same on standard
	 * error.
	 */
	public static void logInfo(String info) {
		 System.out.println(dateFormater.format(new Date()) + ROYASOFT + info);
	}
	
	public static void logErr(String info) {
		System.err.println(dateFormater.format(new Date()) + ROYASOFT + info);
	}

	/**
	 * This method and setCon lock the class object, not the instance that the other synchronized
	 * methods lock, so these calls are not serialized with them.
	 */
	public static synchronized  Connection getCon() {
		return con;
	}

	public static synchronized void setCon(Connection con) {
		SMSService.con = con;
	}

}
