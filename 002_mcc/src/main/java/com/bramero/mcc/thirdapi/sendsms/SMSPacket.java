/*
 * Package-private mutable record of one outgoing short message with its routing, fee, status and
 * part-numbering fields. The constructor fills defaults, the accessors read and write fields
 * without checks, and copy builds a new packet carrying every field's current value. Nothing here
 * sends or stores a packet; it only holds state for code in this package.
 */
package com.bramero.mcc.thirdapi.sendsms;

import java.sql.Timestamp;

class SMSPacket {

	/**
	 * Its accessors are isSMC and setSMC, so JavaBeans introspection reports the property as SMC,
	 * not IsSMC.
	 */
	private boolean IsSMC;

	private boolean canBill;

	private String content;

	private Timestamp createTime;

	private String feeCode;

	private String feePhone;

	private String feeServiceId;

	private String feeType;

	private String feeUserType;

	/**
	 * Starts as an empty string rather than null, so it can be compared without a null check until
	 * a setter stores null.
	 */
	private String ismgStatus;

	private String linkId;

	private String mobilePhone;

	private String moduleName;

	private long msgId;

	private int priority;

	private String reserve1;

	private String reserve2;

	private String reserve3;

	private String returnPhone;

	private long saveId;

	private int sendedCount;

	private long serviceId;

	private int status;

	private long userId;

	private int pkSequence;

	private int pkTotal;

	private Timestamp sendTime;

	private long foreignKey;

	private int operationType;

	private int routeid;

	/**
	 * A new packet is part 1 of 1 (pkSequence 1, pkTotal 1), has id fields 0, userId and serviceId
	 * -1, ismgStatus empty, and fixed fee, module and return-number strings. Content, phones,
	 * linkId, reserve fields and both times start null.
	 */
	public SMSPacket() {
		routeid = 0;
		saveId = 0;
		msgId = 0;
		pkTotal = 1;
		pkSequence = 1;
		userId = -1;
		serviceId = -1;
		returnPhone = "09995";
		// Further defaults are priority 1, status 100, sendedCount 0, operationType 4, and IsSMC
		// and canBill false.
		priority = 1;
		status = 100;
		ismgStatus = "";
		sendedCount = 0;
		IsSMC = false;
		canBill = false;
		feeServiceId = "DXPF";
		feeType = "02";
		feeUserType = "0";
		feeCode = "10";
		moduleName = "WebSms";
		foreignKey = 0;
		operationType = 4;
	}

	/**
	 * Starts from a default packet and overwrites all thirty fields through the setters, so a
	 * field added later must also be copied here or it keeps its constructor default. Strings and
	 * both Timestamps are shared by reference; Timestamp is mutable, so changing a time object in
	 * place affects both packets.
	 */
	public SMSPacket copy() {
		SMSPacket packet = new SMSPacket();
		packet.setCanBill(canBill);
		packet.setContent(content);
		packet.setCreateTime(createTime);
		packet.setFeeCode(feeCode);
		packet.setFeePhone(feePhone);
		packet.setFeeServiceId(feeServiceId);
		packet.setFeeType(feeType);
		packet.setFeeUserType(feeUserType);
		packet.setForeignKey(foreignKey);
		packet.setIsmgStatus(ismgStatus);
		packet.setLinkId(linkId);
		packet.setMobilePhone(mobilePhone);
		packet.setModuleName(moduleName);
		packet.setMsgId(msgId);
		packet.setPriority(priority);
		packet.setReserve1(reserve1);
		packet.setReserve2(reserve2);
		packet.setReserve3(reserve3);
		packet.setReturnPhone(returnPhone);
		packet.setRouteid(routeid);
		packet.setSaveId(saveId);
		packet.setSendedCount(sendedCount);
		packet.setServiceId(serviceId);
		packet.setSMC(IsSMC);
		packet.setStatus(status);
		packet.setUserId(userId);
		packet.setPkSequence(pkSequence);
		packet.setPkTotal(pkTotal);
		packet.setSendTime(sendTime);
		packet.setOperationType(operationType);
		return packet;
	}

	public boolean isCanBill() {
		return canBill;
	}

	/**
	 * Setters store any value as given, null included; no field is validated or derived from
	 * another.
	 */
	public void setCanBill(boolean canBill) {
		this.canBill = canBill;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getFeeCode() {
		return feeCode;
	}

	public void setFeeCode(String feeCode) {
		this.feeCode = feeCode;
	}

	public String getFeePhone() {
		return feePhone;
	}

	public void setFeePhone(String feePhone) {
		this.feePhone = feePhone;
	}

	public String getFeeServiceId() {
		return feeServiceId;
	}

	public void setFeeServiceId(String feeServiceId) {
		this.feeServiceId = feeServiceId;
	}

	public String getFeeType() {
		return feeType;
	}

	public void setFeeType(String feeType) {
		this.feeType = feeType;
	}

	public String getFeeUserType() {
		return feeUserType;
	}

	public void setFeeUserType(String feeUserType) {
		this.feeUserType = feeUserType;
	}

	public String getIsmgStatus() {
		return ismgStatus;
	}

	public void setIsmgStatus(String ismgStatus) {
		this.ismgStatus = ismgStatus;
	}

	public boolean isSMC() {
		return IsSMC;
	}

	public void setSMC(boolean isSMC) {
		IsSMC = isSMC;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getReserve1() {
		return reserve1;
	}

	public void setReserve1(String reserve1) {
		this.reserve1 = reserve1;
	}

	public String getReserve2() {
		return reserve2;
	}

	public void setReserve2(String reserve2) {
		this.reserve2 = reserve2;
	}

	public String getReserve3() {
		return reserve3;
	}

	public void setReserve3(String reserve3) {
		this.reserve3 = reserve3;
	}

	public String getReturnPhone() {
		return returnPhone;
	}

	public void setReturnPhone(String returnPhone) {
		this.returnPhone = returnPhone;
	}

	public int getRouteid() {
		return routeid;
	}

	public void setRouteid(int routeid) {
		this.routeid = routeid;
	}

	public long getSaveId() {
		return saveId;
	}

	public void setSaveId(long saveId) {
		this.saveId = saveId;
	}

	public int getSendedCount() {
		return sendedCount;
	}

	public void setSendedCount(int sendedCount) {
		this.sendedCount = sendedCount;
	}

	public long getServiceId() {
		return serviceId;
	}

	public void setServiceId(long serviceId) {
		this.serviceId = serviceId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getForeignKey() {
		return foreignKey;
	}

	public void setForeignKey(long foreignKey) {
		this.foreignKey = foreignKey;
	}

	public int getPkSequence() {
		return pkSequence;
	}

	/**
	 * Nothing ties pkSequence to pkTotal, so keeping the sequence within 1..pkTotal is left to the
	 * caller.
	 */
	public void setPkSequence(int pkSequence) {
		this.pkSequence = pkSequence;
	}

	public int getPkTotal() {
		return pkTotal;
	}

	public void setPkTotal(int pkTotal) {
		this.pkTotal = pkTotal;
	}

	public Timestamp getSendTime() {
		return sendTime;
	}

	public void setSendTime(Timestamp sendTime) {
		this.sendTime = sendTime;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

}
