package com.brarotro.scrittura.prodinst;

/**
 * Local home type that LocalIpiScritturaFactory names. No bean serves it and nothing calls it: the
 * data it stood for is kept by VariableNameMap (SCRITTURA_VARNAME).
 */
public interface VariableNameHome extends javax.ejb.EJBLocalHome {
}
