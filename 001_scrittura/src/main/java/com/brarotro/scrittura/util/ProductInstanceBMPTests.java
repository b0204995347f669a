/*
 * Exercises the bean-managed persistence of product instances against a live database, driving the
 * entity callbacks (create, activate, load, store, passivate, remove) by hand with a dummy entity
 * context. The tests share state: testCreate stores the new key in the static piid under common
 * reference "bmptest1". testLock and testInterlock find that row again by its reference, while
 * testUpdSwq and testRemove use piid directly, so they rely on testCreate having run first.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.prodinst.ProductInstanceBeanBMPImpl;
import com.sybase.jdbc2.jdbc.SybDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;

public class ProductInstanceBMPTests extends TestCase {
    static Category log = Category.getInstance("root");
    public ProductInstanceBMPTests(String name ) {super(name);}

    private Connection dbConMs = null;
    private Connection dbCon = null;

    static {
        //remove old appenders
        Category.getRoot().removeAllAppenders();
        //basic config
        BasicConfigurator.configure();
    }

    /**
     * Auto-commit is off so each test commits its own work. The configuration is initialised on
     * this connection before any bean is used, and the commit afterwards keeps whatever that step
     * wrote.
     */
    public void setUp() throws SQLException {
        DriverManager.registerDriver(new SybDriver());

        this.dbConMs = DriverManager.getConnection(
            "jdbc:weblogic:mssqlserver4:localhost:1433",
            "scrittura", "scrittura");
        // Both fields refer to one connection, which tearDown closes after every test.
        this.dbCon = dbConMs;
        this.dbCon.setAutoCommit(false);

        ScritturaConfig.testInit("/app/fao/docgen/scrittura", this.dbCon);

        this.dbCon.commit();
    }


    public void tearDown() throws SQLException {this.dbCon.close(); this.dbCon = null;}

    static Integer piid;

    public void testCreate() throws Exception {
        DummyEntityContext ec = new DummyEntityContext();
        ProductInstanceBeanBMPImpl pi = new ProductInstanceBeanBMPImpl();
        // Hands the test's connection to the bean through its testCon field.
        pi.testCon = dbCon;
        
		HashMap vals = new HashMap();
		vals.put("CommonReferenceID", "testPI");
		vals.put("ProductDefID", "FRA");

        pi.setEntityContext(ec);
        
        pi.setCommonRefId("bmptest1");
        // ejbCreate returns the new primary key; it goes into the context before ejbPostCreate and
        // into the static piid for the later tests.
        piid = pi.ejbCreate(vals);
        ec.pk = piid;
        log.debug("PIID="+ piid);
        pi.ejbPostCreate(vals);
        dbCon.commit();
        pi.ejbPassivate();
    }

    public void testLock() throws Exception {
        DummyEntityContext ec = new DummyEntityContext();
        ProductInstanceBeanBMPImpl pi = new ProductInstanceBeanBMPImpl();
        pi.testCon = dbCon;
        
        // Finds the row by common reference, then passes that key through the primary-key finder,
        // which returns the key used below.
        piid = pi.ejbFindByCommonRefId("bmptest1");
        log.debug("PIID=" +piid);
        piid = pi.ejbFindByPrimaryKey(piid);
        log.debug("PIID=" + piid);
        
        ec.pk = piid;
        pi.setEntityContext(ec);
        
        pi.ejbActivate();
        pi.ejbLoad();
        
        Date dt = new Date();
        // Drops the milliseconds, e.g. 12:00:00.750 becomes 12:00:00.000, so the lock time read
        // back after the store can compare equal to dt.
        dt.setTime(dt.getTime() - (dt.getTime() % 1000));
        pi.setCurrentLockTime(dt);
        pi.setCurrentLockUser("test");

        pi.ejbStore();
        pi.ejbPassivate();
        dbCon.commit();
        
        // Reloads after the commit so the assertions check the stored values rather than fields
        // set in memory.
        pi.ejbLoad();
        assertEquals(dt, pi.getCurrentLockTime());
        assertEquals("test", pi.getCurrentLockUser());
        assertEquals("bmptest1", pi.getCommonRefId());
    }
    
    public void testUpdSwq() throws Exception {
        DummyEntityContext ec = new DummyEntityContext();
        ProductInstanceBeanBMPImpl pi = new ProductInstanceBeanBMPImpl();
        pi.testCon = dbCon;
        
        ec.pk = piid;
        pi.setEntityContext(ec);
        
        pi.ejbActivate();
        pi.ejbLoad();
        int oldUs = pi.getUpdateSequence();
        
        pi.bumpUpdate();
        pi.setProductType("testp");
        pi.setDocmgrDoc(new Integer(1234));
        pi.setDocmgrFolder(new Integer(54321));
        pi.setVersion(2);
        
        pi.ejbStore();
        pi.ejbPassivate();
        dbCon.commit();
        
        pi.ejbLoad();
        // bumpUpdate must raise the update sequence by exactly one between the load and the store.
        assertEquals(oldUs + 1, pi.getUpdateSequence());
        assertEquals("Dummy", pi.getUpdateUser());
        assertEquals("testp", pi.getProductType());
        assertEquals(1234, pi.getDocmgrDoc().intValue());
        assertEquals(54321, pi.getDocmgrFolder().intValue());
        assertEquals(2, pi.getVersion());
    }
    
    
    public void testInterlock() throws Exception {
        DummyEntityContext ec = new DummyEntityContext();
        ProductInstanceBeanBMPImpl pi = new ProductInstanceBeanBMPImpl();
        pi.testCon = dbCon;
        
        piid = pi.ejbFindByCommonRefId("bmptest1");
        log.debug("PIID=" +piid);
        piid = pi.ejbFindByPrimaryKey(piid);
        log.debug("PIID=" + piid);
        
        ec.pk = piid;
        pi.setEntityContext(ec);
        
        pi.ejbActivate();
        pi.ejbLoad();
        // Clears the lock user and commits so that both beans below start from an unlocked row.
        pi.setCurrentLockUser("");
        pi.ejbStore();
        dbCon.commit();
        
        pi.ejbLoad();
        
        // A second bean on the same key loads the same row on its own, to compete for the lock.
        ProductInstanceBeanBMPImpl pi2 = new ProductInstanceBeanBMPImpl();
        pi2.setEntityContext(ec);
        pi2.ejbActivate();
        pi2.ejbLoad();
        
        pi.setCurrentLockUser("test1");
        // The first setLockInDb must succeed, and the second, made by another user on the same
        // row, must fail.
        assertTrue(pi.setLockInDb());
        
        pi2.setCurrentLockUser("test2");
        assertTrue(!pi2.setLockInDb());
        
        pi.ejbStore();
        dbCon.commit();
    }
    
    public void testRemove() throws Exception {
        DummyEntityContext ec = new DummyEntityContext();
        ProductInstanceBeanBMPImpl pi = new ProductInstanceBeanBMPImpl();
        pi.testCon = dbCon;
        
        ec.pk = piid;
        pi.setEntityContext(ec);
        pi.ejbActivate();
        // Deletes the row made by testCreate and commits, so a later run can create "bmptest1"
        // again.
        pi.ejbRemove();
        dbCon.commit();
    }
}
