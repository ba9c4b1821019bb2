/*
 * Keeps a database connection alive. Every three minutes, unless SMSService.isNeedBlockCon is
 * true, it runs a query on fund_route, and it asks SMSService for a new connection when the
 * current one is null, closed or failing. The connection is static, so all instances share it, and
 * run loops forever.
 */
package com.bramero.mcc.thirdapi.sendsms;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 数据库连接守护：定时执行查询以保持连接，连接断开时重新连接
 * 
 */
public class ConnnectionKeeper implements Runnable {
	private static Connection con = null;

	public ConnnectionKeeper() {
		con = SMSService.getCon();
	}

	public void run() {
		while (true) {
			 try{
				 Thread.sleep(3*60*1000);
			 }
			 catch(Exception e){
			 	 e.printStackTrace();
			 }
			 if(SMSService.isNeedBlockCon==true) continue;
			Statement st = null;

			String sql = "select RouteID from fund_route where IsValid = 1";

			try {
				if (con == null || con.isClosed()) {
					System.err.println("连接关闭，重新连接！");
					con = SMSService.getInstance().getConnection();
				}
				st = con.createStatement();
				st.execute(sql);
			} catch (Exception e) {
				SMSService.logErr("连接db出错，将尝试重新连接db："
						+ e.getMessage());
				// 重新获得
				try {
					con = SMSService.getInstance().getConnection();

				} catch (Exception ee) {
					SMSService.logErr("尝试重新连接db失败原因："
							+ ee.getMessage());
				}
			} finally {
				try {
					if (st != null) {
						st.close();
					}

				} catch (SQLException e) {
					SMSService.logErr(e.getMessage());
				}
			}
		}
	}
}
