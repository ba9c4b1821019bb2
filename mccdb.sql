-- Database of both parts: load with `mariadb < mccdb.sql`, as often as needed.
CREATE DATABASE IF NOT EXISTS mccdb CHARACTER SET utf8mb4;
USE mccdb;

CREATE TABLE IF NOT EXISTS fund_route (
	RouteID INT NOT NULL PRIMARY KEY,
	ReturnPhone VARCHAR(32) NOT NULL,
	IsValid INT NOT NULL DEFAULT 1,
	pattern VARCHAR(255) NOT NULL
);

-- Route 1 matches every number.
INSERT IGNORE INTO fund_route (RouteID, ReturnPhone, IsValid, pattern) VALUES (1, '10690001', 1, '.*');

CREATE TABLE IF NOT EXISTS fund_sendsms (
	MsgID BIGINT,
	MobilePhone VARCHAR(32),
	UserId BIGINT,
	ServiceID BIGINT,
	FeeUserType VARCHAR(8),
	FeePhone VARCHAR(32),
	FeeType VARCHAR(8),
	FeeCode VARCHAR(16),
	Priority INT,
	Content VARCHAR(500),
	Status INT,
	CreateTime DATETIME,
	feeServiceId VARCHAR(32),
	DestAddr VARCHAR(32),
	smc CHAR(1),
	SendedCount INT,
	ForeignKey BIGINT,
	RouteId INT,
	IsmgStatus VARCHAR(32),
	ModuleName VARCHAR(32),
	LinkId VARCHAR(32),
	OperationType INT,
	Reserve1 VARCHAR(64),
	Reserve2 VARCHAR(64),
	Reserve3 VARCHAR(64),
	pktotal INT,
	pksequence INT
);

CREATE TABLE IF NOT EXISTS fund_sendsms_waitsend (
	ForeignKey BIGINT,
	Status INT
);

CREATE TABLE IF NOT EXISTS fund_sendedsms (
	ForeignKey BIGINT,
	Status INT
);

CREATE TABLE IF NOT EXISTS fund_receivedsms (
	msgId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Content VARCHAR(500),
	ReceivedTime DATETIME,
	MobilePhone VARCHAR(32),
	destAddr VARCHAR(32),
	Reserve3 VARCHAR(64)
);

-- The account of smsapi.properties.
CREATE USER IF NOT EXISTS 'mcc'@'127.0.0.1' IDENTIFIED BY 'mccpass';
GRANT ALL PRIVILEGES ON mccdb.* TO 'mcc'@'127.0.0.1';
