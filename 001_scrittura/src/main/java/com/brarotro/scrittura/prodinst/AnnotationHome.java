package com.brarotro.scrittura.prodinst;

/**
 * Local home type that LocalIpiScritturaFactory names. No bean serves it and nothing calls it: the
 * data it stood for is kept by ProductInstanceBeanBMPImpl (SCRITTURA_ANNOTATION).
 */
public interface AnnotationHome extends javax.ejb.EJBLocalHome {
}
