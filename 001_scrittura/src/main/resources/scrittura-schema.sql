-- The one schema of the server's database (H2 in MSSQLServer mode); the server applies it to an empty database.
-- Every table that the code's SQL and the stand-ins read or write, in its plainest working form.

-- prodinst: product instances, variables, flat-attribute tables

-- tools: audit trail, counters, user settings
CREATE TABLE IPITOOLS_AUDIT (
	AUDITID INT NOT NULL PRIMARY KEY,
	REFTYPE VARCHAR(20),
	REFID INT,
	ARRIVALDATE DATETIME,
	USERNAME VARCHAR(100),
	ACTIVITY VARCHAR(255),
	ACTIONTYPE VARCHAR(50),
	ACTION VARCHAR(4000)
);

CREATE TABLE IPITOOLS_COUNTER (
	NAME VARCHAR(100) NOT NULL PRIMARY KEY,
	NEXTID INT NOT NULL
);

CREATE TABLE IPITOOLS_USERSETTINGS (
	PRINCIPAL VARCHAR(100) NOT NULL,
	SETTINGNAME VARCHAR(100) NOT NULL,
	SETTINGS BLOB,
	PRIMARY KEY (PRINCIPAL, SETTINGNAME)
);

-- docmgr: folders, documents, versions, index fields

-- workflow: work items and activity items

-- archiving
