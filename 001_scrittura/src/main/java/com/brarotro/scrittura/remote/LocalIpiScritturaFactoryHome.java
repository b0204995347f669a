/*
 * Local home that IpiScritturaFactoryUtil caches and calls create on for each factory request.
 */
package com.brarotro.scrittura.remote;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LocalIpiScritturaFactoryHome extends EJBLocalHome
{
   LocalIpiScritturaFactory create() throws CreateException;
}
