package com.brarotro.scrittura.prodinst;

/**
 * Local home type that LocalIpiScritturaFactory names. No bean serves it and nothing calls it: the
 * data it stood for is kept by ProductInstanceBeanBMPImpl (the FA tables and SCRITTURA_VARS).
 */
public interface ProductVariableHome extends javax.ejb.EJBLocalHome {
}
