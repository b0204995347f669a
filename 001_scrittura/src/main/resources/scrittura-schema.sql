-- The one schema of the server's database (H2 in MSSQLServer mode); the server applies it to an empty database.
-- Every table that the code's SQL and the stand-ins read or write, in its plainest working form.

-- prodinst: product instances, variables, flat-attribute tables

-- tools: audit trail, counters, user settings

-- docmgr: folders, documents, versions, index fields
-- RESOURCETYPE 1 = folder, 2 = document. The row of id 0 is the root of the tree; a root folder has PARENTID 0.
-- LOGICALPATH is the chain of ids from the root, e.g. '/12/40'. FIELDS holds the index fields (index 0 is
-- the title) as a serialized java.util.ArrayList. One FILEPART row per version of a document.
CREATE TABLE DOCMGR_RESOURCE (ID INT PRIMARY KEY, PARENTID INT NOT NULL, RESOURCETYPE INT NOT NULL,
	ENTITYTYPE VARCHAR(255), LOGICALPATH VARCHAR(1000) NOT NULL, VISIBLE BIT NOT NULL, CURRENTVERSION INT NOT NULL);
CREATE INDEX DOCMGR_RESOURCE_PARENT ON DOCMGR_RESOURCE (PARENTID, RESOURCETYPE);
INSERT INTO DOCMGR_RESOURCE VALUES (0, -1, 1, NULL, '', 0, 0);
CREATE TABLE DOCMGR_RESOURCEFIELDS (ID INT PRIMARY KEY, FIELDS VARBINARY);
INSERT INTO DOCMGR_RESOURCEFIELDS VALUES (0, NULL);
CREATE TABLE DOCMGR_RESOURCEFILEPART (ID INT NOT NULL, VERSION INT NOT NULL, LOCKED BIT NOT NULL,
	EXTENSION VARCHAR(50), MIMETYPE VARCHAR(100), DATA BLOB, PRIMARY KEY (ID, VERSION));
CREATE TABLE DOCMGR_RESOURCEFILETEXT (SERIAL INT PRIMARY KEY, ID INT NOT NULL, TEXT CLOB);

-- workflow: work items and activity items

-- archiving
