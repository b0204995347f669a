/*
 * Reads and writes values for a product instance by id. This can target one named table, passing
 * field types and keys, or the whole instance. Updates report their outcome as a boolean.
 */
package com.brarotro.scrittura.remote;

import java.util.ArrayList;
import java.util.HashMap;

public interface ExternalDataStorage
{
   HashMap queryForValues(Integer prodinstId, String tableName,
         HashMap fieldsAndTypes, ArrayList keys) throws Exception;

   HashMap queryForValues(Integer prodinstId) throws Exception;

   boolean updateValues(Integer prodinstId, String tableName, HashMap dirtyFields,
         HashMap keys) throws Exception;

   boolean updateValues(Integer prodinstId, HashMap dirtyFields) throws Exception;
}
