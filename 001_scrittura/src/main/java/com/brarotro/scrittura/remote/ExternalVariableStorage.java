/*
 * Adds deletion of a product instance's stored data by id.
 */
package com.brarotro.scrittura.remote;

public interface ExternalVariableStorage extends ExternalDataStorage
{
   void deleteProduct(Integer prodinstId) throws Exception;
}
