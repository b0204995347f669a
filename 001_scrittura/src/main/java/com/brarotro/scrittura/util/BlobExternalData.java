/*
 * Stores each product's variables as one serialized HashMap per piid in a database table, and
 * keeps deep copies in a shared cache. The constructor reads the configured database type once
 * into dbSwitch, and each load or save then goes through OraclePersistBlob or MSSqlPersistBlob.
 * Reads try the cache first and otherwise load from the database, cache a copy and hand back a
 * separate map. updateValues with crid merges new values into the stored map, while the
 * two-argument form replaces it. A main method at the end times the two cloning helpers against
 * each other.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.ExternalVariableStorage;
import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.tools.cache.Cache;
import com.brarotro.tools.cache.DBInterface;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.perf.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Category;

/** 
 Keep the HashMap of external variables as serialized java objects in the database
 */
public final class BlobExternalData implements ExternalVariableStorage {
    
    private static Category log = Category.getInstance(BlobExternalData.class);
    /**
     * Shared by every instance, so entries for different tables are kept apart only by cacheKey.
     */
    private static final Cache.CacheHandle cacheHandle = new Cache.CacheHandle(BlobExternalData.class.getName(), true, Cache.CACHED_TRADES);

    /**
     * Static, so each constructor call overwrites it for all instances; it stays -1 until the
     * first instance is built.
     */
    private static int dbSwitch=-1; // 1="oracle", 2="sybase", 3="mssql"
    
    /**
     * Instance working on the SCRITTURA_VARS table.
     */
    private static BlobExternalData _inst = null;
    /**
     * Lazy creation with a second null check inside the lock, so two threads that both see null do
     * not both build an instance.
     */
    public static BlobExternalData getInstance()
    {
        if (_inst == null) {
            synchronized ( BlobExternalData.class ) {
                 if (_inst == null)
                     _inst = new BlobExternalData("SCRITTURA_VARS");
            }
        }
        return _inst;
    }
    
    /**
     * Instance working on the SCRITTURA_VARBLOB table.
     */
    private static BlobExternalData _instMigrateVARBLOB = null;
    public static BlobExternalData getInstanceMigrateVARBLOB()
    {
        if (_instMigrateVARBLOB == null) {
                 // Entries of this instance are cached under keys like "SCRITTURA_VARBLOB:42".
                 _instMigrateVARBLOB = new BlobExternalData("SCRITTURA_VARBLOB");
        }
        return _instMigrateVARBLOB;
    }
    
    /** this is the table name for the contexual storage */
    private String tableName;
    
    /** primary constructor */
    protected BlobExternalData(String tableName)
    {
        this.tableName = tableName;
        
        // Any other configured type throws here, so no instance exists without dbSwitch set to 1,
        // 2 or 3.
        String dbType = ScritturaConfig.getInstance().getDb();
        
        if (dbType.equalsIgnoreCase("oracle")){ dbSwitch=1;}
        else if (dbType.equalsIgnoreCase("sybase")){ dbSwitch=2;}
        else if (dbType.equalsIgnoreCase("mssql")){ dbSwitch=3;}
        else throw new UnsupportedOperationException("Unknown DB type for Blob: "+dbSwitch);
    }
    
    
    
    /** cache key of a piid; other tables than SCRITTURA_VARS are kept apart by their name */
    private String cacheKey(Integer piid)
    {
        // For piid 42 this gives "42" for SCRITTURA_VARS and "SCRITTURA_VARBLOB:42" for the other
        // table.
        return "SCRITTURA_VARS".equals(tableName) ? piid.toString() : tableName + ":" + piid;
    }
    
    /** for testing purposes */
    public static Connection testCon = null;
    
    public HashMap queryForValues(Integer piid, String crid, HashMap piVals, ArrayList exVals) throws Exception
    {
        log.debug("Getting BLOB for " + crid);
        HashMap newExVals = null;
        
        if (DBInterface.isCacheEnabled())
        {
            // The cache is keyed by table and piid; crid is used only for logging.
            newExVals = (HashMap) cacheHandle.getCache().get(cacheKey(piid));
            if(newExVals != null) {
                log.debug("Getting BLOB from cache for " + crid);
                // Returns a copy so the caller can change the map without touching the cached one.
                return newDeepClone(newExVals);
            }
        }
        
        Connection con = null;
        InitialContext ic = null;
        Monitor.MonitorStop monitor = Monitor.start("BlobExternalData.queryForValues", "other");
        try {
            // When testCon is set it replaces the JNDI lookup, and the finally block leaves it
            // open so it can be reused.
            if (testCon == null) {
	            ic = new InitialContext();
	            DataSource ds = (DataSource)ic.lookup("java:/comp/env/jdbc/scrittura");
	            
	            con = DBConnectionUtil.getConnection(ds);
            } else {
            	con = testCon;
            }
            
            // Sybase and MSSQL both go through MSSqlPersistBlob.
            switch (dbSwitch) {
            case 1: // oracle
                newExVals = (HashMap) OraclePersistBlob.loadBlob(tableName, con, piid.intValue());
                break;
            case 2: // sybase
                newExVals = (HashMap) MSSqlPersistBlob.loadBlob(tableName, con, piid.intValue());
                break;
            case 3: // mssql
                newExVals = (HashMap) MSSqlPersistBlob.loadBlob(tableName, con, piid.intValue());
                break;      
            default : 
                throw new UnsupportedOperationException("Unknown DB type for Blob: "+dbSwitch);

            }
            
            // A piid with nothing stored yields an empty map, which is also cached, so later reads
            // return empty maps from the cache.
            if(newExVals == null) {
                log.warn("Creating new blob for: " + crid + "(" + piid + ")");
                newExVals = new HashMap();
            }
            
            if (DBInterface.isCacheEnabled())
                cacheHandle.getCache().put(cacheKey(piid), newDeepClone(newExVals));
            
            return newExVals;
        }
        catch(Exception e) {
            log.warn("Exception loading BLOB variables: " + e.getMessage(), e);
            return null;
        }
        finally {
            if (con != null && con != testCon)
                 try { con.close(); } catch (Exception e) {}
            if (ic != null)
                 try { ic.close(); } catch (Exception e) {}
            monitor.stop();
        }
    }
    
    /**
     * Same flow as the four-argument form without the crid in the log; a piid with nothing stored
     * is logged at info level.
     */
    public HashMap queryForValues(Integer piid) throws Exception
    {
        log.debug("New getting BLOB for " + piid);
        HashMap newExVals = null;
        
        if (DBInterface.isCacheEnabled())
        {
            newExVals = (HashMap) cacheHandle.getCache().get(cacheKey(piid));
            if(newExVals != null)
                return newDeepClone(newExVals);
        }
        
        Connection con = null;
        InitialContext ic = null;
        Monitor.MonitorStop monitor = Monitor.start("BlobExternalData.queryForValues", "other");
        try {
            if (testCon == null) {
                ic = new InitialContext();
                DataSource ds = (DataSource)ic.lookup("java:/comp/env/jdbc/scrittura");
                
                con = DBConnectionUtil.getConnection(ds);
            } else {
                con = testCon;
            }
            
            switch (dbSwitch) {
            case 1: // oracle
                newExVals = (HashMap) OraclePersistBlob.loadBlob(tableName, con, piid.intValue());
                break;
            case 2: // sybase
                newExVals = (HashMap) MSSqlPersistBlob.loadBlob(tableName, con, piid.intValue());
                break;
            case 3: // mssql
                newExVals = (HashMap) MSSqlPersistBlob.loadBlob(tableName, con, piid.intValue());
                break;      
            default : 
                throw new UnsupportedOperationException("Unknown DB type for Blob: "+dbSwitch);

            }
            
            if(newExVals == null) {
                log.info("Creating new blob for: " + piid);
                newExVals = new HashMap();
            }
            
            if (DBInterface.isCacheEnabled())
                cacheHandle.getCache().put(cacheKey(piid), newDeepClone(newExVals));
            
            return newExVals;
        }
        catch (Exception e) {
            log.warn("Exception loading BLOB variables: " + e.getMessage(), e);
            return null;
        }
        finally {
            if (con != null && con != testCon)
                 try { con.close(); } catch (Exception e) {}
            if (ic != null)
                 try { ic.close(); } catch (Exception e) {}
            monitor.stop();
        }
    }
    
    /**
     * Merges the given values into the stored ones, taking the stored values
     * from the cache when present, otherwise from the database.
     */
    public boolean updateValues(Integer piid, String crid, HashMap piVals, HashMap exVals) throws Exception
    {
        log.debug("Saving BLOB for " + crid + " " + exVals.size() + " values");
        HashMap oldVals = null;
        Cache cache = null;
        Connection con = null;
        InitialContext ic = null;
        Monitor.MonitorStop monitor = Monitor.start("BlobExternalData.updateValues", "other");
        try {
            // Looks up the data source under "scrittura" and does not use testCon.
            ic = new InitialContext();
            DataSource ds = (DataSource)ic.lookup("scrittura");
            
            con = DBConnectionUtil.getConnection(ds);
            
            // A cache hit skips the database read.
            if (DBInterface.isCacheEnabled())
                oldVals = (HashMap) cacheHandle.getCache().get(cacheKey(piid));
            
            if(oldVals == null) {
                switch (dbSwitch) {
                case 1: // oracle
                    oldVals = (HashMap) OraclePersistBlob.loadBlob(tableName, con, piid.intValue());
                    break;
                case 2: // sybase
                    oldVals = (HashMap) MSSqlPersistBlob.loadBlob(tableName, con, piid.intValue());
                    break;
                case 3: // mssql
                    oldVals = (HashMap) MSSqlPersistBlob.loadBlob(tableName, con, piid.intValue());
                    break;      
                default : 
                    throw new UnsupportedOperationException("Unknown DB type for Blob: "+dbSwitch);
                }
                
            } else {
                // A cache hit is copied with a shallow HashMap.clone, so putAll below does not
                // change the cached map itself.
                oldVals = (HashMap) oldVals.clone();
            }
            // overwrite the existing keys in order to keep everything we aren't saving now.
            if (oldVals != null) {
                // New values win on duplicate keys and stored keys missing from exVals are kept:
                // stored {a:1,b:2} with exVals {b:3,c:4} saves {a:1,b:3,c:4}.
                oldVals.putAll(exVals);
            } else {
                // With nothing stored, a copy of exVals is saved; a value that is not VariableData
                // throws ClassCastException here, which makes the method return false.
                oldVals = newDeepClone(exVals);
            }
            
            switch (dbSwitch) {
                case 1: // oracle
                    OraclePersistBlob.saveBlob(tableName, con, piid.intValue(), oldVals);
                    break;
                case 2: // sybase
                    MSSqlPersistBlob.saveBlob(tableName, con, piid.intValue(), oldVals);
                    break;
                case 3: // mssql
                    MSSqlPersistBlob.saveBlob(tableName, con, piid.intValue(), oldVals);
                    break;      
                default : 
                    throw new UnsupportedOperationException("Unknown DB type for Blob: "+dbSwitch);
                }
            
            if (DBInterface.isCacheEnabled())
                cacheHandle.getCache().put(cacheKey(piid), newDeepClone(oldVals));
            
            return true;
        }
        catch (Exception e) {
            log.warn("Error saving BLOB variables: " + e.getMessage(), e);
            return false;
        }
        finally {
            if (con != null)
                 try { con.close(); } catch (Exception e) {}
            if (ic != null)
                try { ic.close(); } catch (Exception e) {}
            monitor.stop();
        }
    }
    
    /**
     * Replaces the stored map with vars as a whole, with no merge, then caches a copy of it.
     */
    public boolean updateValues(Integer piid, HashMap vars) throws Exception {
        log.debug("Saving BLOB for " + piid + " : " + vars.size() + " values");
        
        Connection con = null;
        InitialContext ic = null;
        Monitor.MonitorStop monitor = Monitor.start("BlobExternalData.updateValues", "other");
        try {
            ic = new InitialContext();
            DataSource ds = (DataSource)ic.lookup("scrittura");
            
            con = DBConnectionUtil.getConnection(ds);
            
            switch (dbSwitch) {
            case 1: // oracle
                OraclePersistBlob.saveBlob(tableName, con, piid.intValue(), vars);
                break;
            case 2: // sybase
                MSSqlPersistBlob.saveBlob(tableName, con, piid.intValue(), vars);
                break;
            case 3: // mssql
                MSSqlPersistBlob.saveBlob(tableName, con, piid.intValue(), vars);
                break;      
            default : 
                throw new UnsupportedOperationException("Unknown DB type for Blob: "+dbSwitch);
            }
            
            if (DBInterface.isCacheEnabled())
                cacheHandle.getCache().put(cacheKey(piid), newDeepClone(vars));
            
            return true;
        }
        catch (Exception e) {
            log.warn("Error saving BLOB variables: " + e.getMessage(), e);
            return false;
        }
        finally {
            // The helper is given the connection even when it is null, because the lookup or
            // connect may have failed.
            DBConnectionUtil.closeConnection(con);
            if (ic != null)
                 try { ic.close(); } catch (Exception e) {}
            monitor.stop();
        }
    }

    /**
     * Deletes all stored variables of a product and evicts them from the cache.
     */
    public void deleteProduct(Integer piid) throws Exception {
        Connection con = null;
        InitialContext ic = null;
        // Timed under the "jdbc" category, unlike the load and save methods, which use "other".
        Monitor.MonitorStop monitor = Monitor.start("BlobExternalData.deleteProduct", "jdbc");
        try {
            ic = new InitialContext();
            DataSource ds = (DataSource)ic.lookup("scrittura");
            con = DBConnectionUtil.getConnection(ds);
            
            String sql = "DELETE FROM SCRITTURA_VARS WHERE PIID = ?";
            PreparedStatement stmt = con.prepareStatement(sql);
            stmt.setInt(1, piid.intValue());
            if ( log.isDebugEnabled() )
                log.debug(sql + "\n\t[1:" + piid + "]");
            stmt.execute();
            if (DBInterface.isCacheEnabled())
                cacheHandle.getCache().remove(piid.toString());
            stmt.close();
            
        } catch (Exception e) {
            // Errors are logged and rethrown; the cache entry stays when the delete fails.
            log.warn("Error deleting BLOB variables: " + e.getMessage(), e);
            throw e;
        }
        finally {
            if (con != null)
                 try { con.close(); } catch (Exception e) {}
            if (ic != null)
                 try { ic.close(); } catch (Exception e) {}            
            monitor.stop();
        }
    }

    /**
     * Round-trips the map through Java serialization, so every key and value must be Serializable;
     * it is called only by Cloner for timing.
     */
    private static HashMap deepClone(HashMap map)
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(map);
            bout.close();
            byte [] bytes = bout.toByteArray();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            HashMap clone = (HashMap)in.readObject();
            in.close();
            return clone;
        }
        catch (Exception e)
        {
            log.error("Cannot deep clone HashMap: " + map);
            throw new RuntimeException("Cache data not valid");
        }
    }
    
    private static HashMap newDeepClone(HashMap map)
    {
        // Sized so that, at HashMap's default load factor of 0.75, the map holds every entry
        // without rehashing; 30 entries ask for 40, which HashMap rounds up to 64.
        HashMap copy = new HashMap(map.size() * 4 / 3);
        Iterator iter = map.entrySet().iterator();
        try
        {
            // The update part of the for runs after the body, so each entry is read first and then
            // put with its key shared and its value cloned; every value must be a VariableData.
            for (Map.Entry entry; iter.hasNext(); copy.put(entry.getKey(), ((VariableData) entry.getValue()).clone()))
                entry = (Map.Entry)iter.next();

            return copy;
        }
        catch(CloneNotSupportedException e)
        {
            // CloneNotSupportedException is checked, so it is wrapped to keep the signature free
            // of throws.
            throw new RuntimeException("Unexpected exception!");
        }
    }
   
    /** Clones a map twice, used to time the two cloning approaches */
    private static class Cloner extends Thread {
        HashMap map;
        boolean oldClone;
        Cloner(HashMap o, boolean c) {
            map = o;
            oldClone = c;
        }
        public void run() {
            if (oldClone) {
                deepClone(map);
                deepClone(map);
            } else {
                newDeepClone(map);
                newDeepClone(map);
            }
        }
    }
    
    /**
     * Builds 10000 entries whose values alternate between a String for even i and an Integer for
     * odd i.
     */
    private static HashMap createMap() {
        HashMap map = new HashMap();
        for (int i = 0; i < 10000; i++) {
            VariableData vdata = new VariableData();
            vdata.variableName = "variableName" + i;
            vdata.value = ((i % 2) == 0) ? ("valueObj" + i) : new Integer(i);
            vdata.lastValue = vdata.valueStr = "value" + i;
            map.put(vdata.variableName, vdata);
        }
        return map;
    }
    
    /**
     * Times one thread and then 16 threads for each cloning method, so the output compares single
     * and contended use.
     */
    public static void main(String [] args) {
        go(1, true);
        go(1, false);
        go(16, true);
        go(16, false);
    }
    
    private static final void go(int count, boolean oldClone) {
        Cloner[] threads = new Cloner[count];
        for (int i = 0; i < threads.length; i++) {
            // Maps are built before the clock starts, so the time measured covers only cloning.
            threads[i] = new Cloner(createMap(), oldClone);
        }
        long time = System.currentTimeMillis();
        System.err.println("Start: " + count);
        for (int i = 0; i < threads.length; i++) {
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++) {
            try {
                // join waits for every thread before the time is printed, and an interrupted join
                // is ignored.
                threads[i].join();
            } catch (Exception e) {}
        }
        System.err.println("Time " + (oldClone ? "old clone" : "new clone") + ": " + (System.currentTimeMillis() - time));
    }
}
