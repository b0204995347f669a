-- The one schema of the server's database (H2 in MSSQLServer mode); the server applies it to an empty database.
-- Every table that the code's SQL and the stand-ins read or write, in its plainest working form.

-- prodinst: product instances, variables, flat-attribute tables
CREATE TABLE SCRITTURA_VARNAME (ID INT IDENTITY PRIMARY KEY, NAME VARCHAR(255) NOT NULL UNIQUE);

-- tools: audit trail, counters, user settings

-- docmgr: folders, documents, versions, index fields

-- workflow: work items and activity items

-- archiving
