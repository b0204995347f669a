-- The one schema of the server's database (H2 in MSSQLServer mode); the server applies it to an empty database.
-- Every table that the code's SQL and the stand-ins read or write, in its plainest working form.

-- prodinst: product instances, variables, flat-attribute tables

-- tools: audit trail, counters, user settings

-- docmgr: folders, documents, versions, index fields

-- workflow: work items and activity items
CREATE TABLE WF_WORKITEM (
	WORKITEMID INT IDENTITY PRIMARY KEY,
	REMOTETYPE VARCHAR(20),
	REMOTEID INT,
	PRIORITY INT NOT NULL
);
CREATE TABLE WF_ACTIVITYITEM (
	WORKITEMID INT NOT NULL,
	WFPID VARCHAR(100) NOT NULL,
	ACTIVITYID VARCHAR(100) NOT NULL,
	ARRTRANID VARCHAR(100) NOT NULL,
	STATE VARCHAR(30) NOT NULL,
	ENQUEUETIME DATETIME NOT NULL,
	PRIORITY INT NOT NULL,
	PRIMARY KEY (WORKITEMID, WFPID, ACTIVITYID, ARRTRANID)
);

-- archiving
