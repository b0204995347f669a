package com.brarotro.scrittura.prodinst;

/**
 * Local home type that LocalIpiScritturaFactory names. No bean serves it and nothing calls it: the
 * data it stood for is kept by the external variable storage (SCRITTURA_VARS).
 */
public interface LongStringHome extends javax.ejb.EJBLocalHome {
}
