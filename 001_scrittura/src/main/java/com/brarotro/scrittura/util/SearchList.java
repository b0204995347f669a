/*
 * Loads and saves a principal's named searches, held in the searches map, through UserSettings
 * records keyed by principal and setting name. The setting name picks the byte form: "searches"
 * uses a line-based name/value text form, the queue, filter and trade settings use Java
 * serialization limited by class-name prefix, and any other name uses a line-based form whose
 * values are maps of query variables. getListForPrincipal checks the static caches before the
 * store, and setListForPrincipal updates the caches before writing the store.
 */
package com.brarotro.scrittura.util;

import com.brarotro.tools.remote.IpiToolsFactoryUtil;
import com.brarotro.tools.remote.UserSettings;
import com.brarotro.tools.remote.UserSettingsPK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

public final class SearchList {
  private static Category log = Category.getInstance(SearchList.class);
  static final String KEY_ID = "searches";
  static final String KEY_ID_DE = "desearches";
  public static final String KEY_ID_QUEUE = "queuesearches";
  public static final String KEY_ID_FILTER = "queuefilters";
  public static final String KEY_ID_TRADE = "tradesearches";
  /**
   * Keyed by search name and kept sorted, so each saved form lists names in ascending order.
   * Values are Strings in the "searches" form and HashMaps of variable to value in the map form.
   */
  public TreeMap searches = new TreeMap();

  private byte[] getBytes() {
    String all = "";

    // Layout is a count line, then a name line and a value line per search; {a=x, b=y} gives
    // "2\na\nx\nb\ny\n". Names and values must hold no newline, so that each stays one line for
    // setFromBytes to pair.
    all += searches.size() + "\n";
    Set names = searches.keySet();

    Iterator i = names.iterator();

    while (i.hasNext()) {
      String name = (String) i.next();
      String val = (String) searches.get(name);

      // StringTokenizer drops empty tokens, so an empty name or value is replaced here to keep the
      // name and value lines paired when read back.
      if (name.length() == 0) {
        name = "Unknown";
      }

      if (val.length() == 0) {
        val = " ";
      }

      all += name + "\n";
      all += val + "\n";
    }

    log.debug("Saved searches=" + all);

    return all.getBytes();
  }
  
  //serialize searches
  private byte[] getSearchBytes() throws IOException {
    // Writes the whole TreeMap as one serialized object; setSearchFromBytes reads it back through
    // a class filter, so every class inside must pass isSettingsClass.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bos);
    oos.writeObject(searches);
    oos.flush();
    oos.close();
    bos.close();
 
    return bos.toByteArray();
 }

  private void setFromBytes(byte[] bytes) {
    String all = new String(bytes);
    log.debug("Got searches=" + all);

    StringTokenizer tok = new StringTokenizer(all, "\n");

    // The count line plus two lines per search always gives an odd token total; an even total,
    // including empty input, leaves the list empty.
    if ((tok.countTokens() % 2) != 1) {
      log.warn("Cannot extract SearchList from string, not an odd number of parts");
      return;
    }

    // A non-numeric count line throws NumberFormatException, which getListForPrincipal turns into
    // a RuntimeException.
    int n = Integer.parseInt(tok.nextToken());

    // Counts the tokens left after the count line; for "2\na\nx\nb\ny" that is 4, matching 2 * 2.
    if (tok.countTokens() != (n * 2)) {
      log.warn("Part count incorrect: " + tok.countTokens() + " should be "
          + (n * 2) + " for " + n + " searches.");

      return;
    }

    for (int i = 0; i < n; i++) {
      String name = tok.nextToken();
      String srch = tok.nextToken();
      searches.put(name, srch);
    }
  } 
  
  //deserialize searches
  private void setSearchFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
     ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
 
     // Overrides resolveClass so each class descriptor in the stream, including those of keys and
     // values, is checked by isSettingsClass before loading; a refused class stops reading with
     // InvalidClassException.
     ObjectInputStream ois = new ObjectInputStream(bis) {
       protected Class resolveClass(ObjectStreamClass desc)
           throws IOException, ClassNotFoundException {
         if (!isSettingsClass(desc.getName())) {
           throw new InvalidClassException(desc.getName(),
               "class not permitted in user settings");
         }
         return super.resolveClass(desc);
       }
     };
     // Replaces the map rather than adding to it; a stream holding anything but a TreeMap throws
     // ClassCastException.
     this.searches = (TreeMap)ois.readObject();
     ois.close();
 }

  //classes that may appear in stored search settings
  private static boolean isSettingsClass(String name) {
    String n = name;
    boolean array = false;
    // Strips array markers: "[[I" leaves "I", a one-letter primitive array that passes;
    // "[Ljava.lang.String;" has its L and ; cut below, leaving "java.lang.String" for the prefix
    // check.
    while (n.startsWith("[")) {
      n = n.substring(1);
      array = true;
    }
    if (array && n.length() == 1) {
      return true; // primitive array
    }
    if (array && n.startsWith("L") && n.endsWith(";")) {
      n = n.substring(1, n.length() - 1);
    }
    return n.startsWith("java.lang.") || n.startsWith("java.util.")
        || n.startsWith("java.math.") || n.startsWith("com.brarotro.");
  }

  //Save in HashMap form: name line followed by var=value pairs joined with &
  private byte[] getHashMapBytes() {
    // Layout is a count line, then a name line and a query line per search; {q={a=1, b=2}} gives
    // "1\nq\na=1&b=2\n", with pairs in HashMap iteration order.
    String all = "";
    all += searches.size() + "\n";
    Set names = searches.keySet();

    log.debug("In getHashMapBytes(): names.size()=" + names.size());

    Iterator i = names.iterator();

    while (i.hasNext()) {
      String name = (String) i.next();

      // Every value must be a HashMap of String to String, or the casts here and below throw
      // ClassCastException; a null value is written as an empty query.
      HashMap qMap = ((HashMap) searches.get(name)); 

      log.debug("name=" + name + ": \nqMap=" + qMap);

      if (name.length() == 0) {
        name = "Unknown";
      }

	  if(qMap == null){
		  qMap = new HashMap();
	  }

      all += name + "\n";

      log.debug("BEFORE qMap.keySet()");
      Set vars = qMap.keySet();
      log.debug("AFTER qMap.keySet()");

	  if(vars != null){
	  log.debug("vars NOT null");
          int cnt = 0;
          Iterator it = vars.iterator();
          
          while (it.hasNext()) {
              String varName = (String) it.next();
              String varValue = (String) qMap.get(varName);log.debug("varName="+varName+": varValue="+varValue);
              
              if (cnt == 0) {
                  all += varName + "=" + varValue;
              } else {
                  all += "&" + varName + "=" + varValue;
              }
              cnt++;
          }
          
          // An empty query writes "&", which reads back as an empty query.
          if(qMap.size() == 0) all += "&";
          all += "\n";
	   } else {
		 log.debug("vars is null");
		 all = "";
	   }
    }
    
    log.debug("all="+all);
    log.debug("Saved DE searches to String");

    return all.getBytes();
  }

  //Read back the HashMap form written by getHashMapBytes()
  private void setHashMapFromBytes(byte[] bytes) {
    String all = new String(bytes);
    log.debug("Got searches=" + all);

    StringTokenizer tok = new StringTokenizer(all, "\n");

    // Same count and pairing checks as setFromBytes; a bad count leaves the list empty.
    if ((tok.countTokens() % 2) != 1) {
      log.warn("Cannot extract SearchList from string, not an odd number of parts");
      return;
    }

    int n = Integer.parseInt(tok.nextToken());

    if (tok.countTokens() != (n * 2)) {
      log.warn("Part count incorrect: " + tok.countTokens() + " should be "
          + (n * 2) + " for " + n + " searches.");

      return;
    }

    for (int i = 0; i < n; i++) {
      String name = tok.nextToken();
      String srch = tok.nextToken();
      
      HashMap qMap = new HashMap();
      
      // Names or values that contain "&" or "=" do not round-trip. A pair without "=" reads back
      // with an empty value.
      StringTokenizer st1 = new StringTokenizer(srch, "&");
      
      // Splits the query line on & and each piece on =, so "a=1&b=2" gives {a=1, b=2}; a later
      // pair with the same name overwrites the earlier one.
      while (st1.hasMoreTokens()) {
          String varval = st1.nextToken();
          StringTokenizer st2 = new StringTokenizer(varval,"=");
          String var = st2.nextToken();
          String val = st2.hasMoreTokens() ? st2.nextToken() : "";
          qMap.put(var, val);
          log.debug("var="+var+"&val="+val);
      }
      
      searches.put(name, qMap);
    }
  }

  public static SearchList getListForPrincipal(String name) {
    return getListForPrincipal(name, KEY_ID);
  }

  public static SearchList getListForPrincipal(String name, String settingName) {
    // Keys here are the lowercased setting name, a colon and the principal, e.g. "searches:p1" or
    // "tradesearches:p1".
    synchronized (globalList) {
    if ((settingName.equalsIgnoreCase(KEY_ID) || settingName.equalsIgnoreCase(KEY_ID_TRADE)) && globalList.containsKey(settingName.toLowerCase() + ":" + name)) {
      log.debug("Already have searches in cache");

      return (SearchList) globalList.get(settingName.toLowerCase() + ":" + name);
    }
    }
    
    // The "desearches" cache is keyed by principal alone; queue and filter settings are never
    // served from a cache and are read from the store on each call.
    synchronized (globalDeList) {
    if (settingName.equalsIgnoreCase(KEY_ID_DE) && globalDeList.containsKey(name)) {
      log.debug("Already have DE searches in cache");

      return (SearchList) globalDeList.get(name);
    }
    }
    
    
    UserSettingsPK key = new UserSettingsPK();
    key.setPrincipal(name);
    key.setSettingName(settingName);

    try {
      UserSettings set = IpiToolsFactoryUtil.getFactory().getUserSettingsHome()
          .findByPrimaryKey(key);

      SearchList list = new SearchList();
      
      if (settingName.equalsIgnoreCase(KEY_ID)) {
        list.setFromBytes(set.getSettings());
      } else if (settingName.equalsIgnoreCase(KEY_ID_QUEUE) || settingName.equalsIgnoreCase(KEY_ID_FILTER) || settingName.equalsIgnoreCase(KEY_ID_TRADE)) {                                                                                                                                       
        list.setSearchFromBytes(set.getSettings());
      } 
      else {
        list.setHashMapFromBytes(set.getSettings());
      }

      // Only lists read from the store are cached; the empty list returned when no record exists
      // is not.
      if (settingName.equalsIgnoreCase(KEY_ID) || settingName.equalsIgnoreCase(KEY_ID_TRADE))
        synchronized (globalList) { globalList.put(settingName.toLowerCase() + ":" + name, list); } // add to cache
      else if (settingName.equalsIgnoreCase(KEY_ID_DE)) {
        synchronized (globalDeList) { globalDeList.put(name, list); }
      }

      return list;
    } catch (ObjectNotFoundException e) {
      return new SearchList(); // so if user has never saved before, return empty list
    } catch (Exception e) {
      log.warn(e.getMessage(), e);
      // Any other failure, such as a refused class or a bad count line, surfaces as a
      // RuntimeException carrying only the message.
      throw new RuntimeException("Unable to load settings: " + e.getMessage());
    }
  }

  public static void setListForPrincipal(String name, SearchList list) {
    setListForPrincipal(name, list, KEY_ID);
  }

  public static void setListForPrincipal(String name, SearchList list,
      String settingName) {
      
     // The cache is updated before the store write, so it holds the new list even if the write
     // below fails. Queue and filter names are matched case-sensitively here; any other name
     // besides "searches" and "tradesearches" is cached in globalDeList under the principal.
     if(!(settingName.equals(KEY_ID_QUEUE) || settingName.equals(KEY_ID_FILTER))){     
        if (settingName.equalsIgnoreCase(KEY_ID) || settingName.equalsIgnoreCase(KEY_ID_TRADE) )
          synchronized (globalList) { globalList.put(settingName.toLowerCase() + ":" + name, list); } // add to cache
        else {
          synchronized (globalDeList) { globalDeList.put(name, list); } // add to cache
        }
     }
    
    // Persist the searches in the user settings
    UserSettingsPK key = new UserSettingsPK();
    key.setPrincipal(name);
    key.setSettingName(settingName);

    try {
      log.debug("In first UserSettings");

      // A missing record, or any failure finding or writing it, falls through to the catch that
      // creates a new record.
      UserSettings set = IpiToolsFactoryUtil.getFactory().getUserSettingsHome()
          .findByPrimaryKey(key);

      log.debug("Got first UserSettings");

      if (settingName.equalsIgnoreCase(KEY_ID)) {
        set.setSettings(list.getBytes());
      } else if (settingName.equalsIgnoreCase(KEY_ID_QUEUE) || settingName.equalsIgnoreCase(KEY_ID_FILTER) || settingName.equalsIgnoreCase(KEY_ID_TRADE)) {
        set.setSettings(list.getSearchBytes());
      }
      else {
        set.setSettings(list.getHashMapBytes());
      }

      log.debug("Saved searches for: " + name);
    } 
    catch (Exception e) {
      try {
        log.debug("In second UserSettings");
            
        // Creates the record under the same key and writes the same encoding as above; IOException
        // and CreateException become RuntimeException.
        UserSettings set = IpiToolsFactoryUtil.getFactory()
            .getUserSettingsHome().create(key);
            
        log.debug("Got second UserSettings");
                
        if (settingName.equalsIgnoreCase(KEY_ID)) { //settingName "searches"
           set.setSettings(list.getBytes());
        }
        else if (settingName.equalsIgnoreCase(KEY_ID_QUEUE) || settingName.equalsIgnoreCase(KEY_ID_FILTER) || settingName.equalsIgnoreCase(KEY_ID_TRADE)) {
           set.setSettings(list.getSearchBytes());
        }
        else { //any other setting name, e.g. "desearches"
           set.setSettings(list.getHashMapBytes());
        }
            
        log.debug("SearchList setListForPrincipal SUCCESS SAVE Created saved searches for: " + name);    
      } 
      catch (IOException ioe) {
        throw new RuntimeException("Unable to save settings: " + ioe.getMessage());
      }
      catch (CreateException e2) {
        e2.printStackTrace();
        log.warn(e2.getMessage(), e2);
        throw new RuntimeException("Unable to save settings: " + e2.getMessage());
      }
    }
  }  

  /**
   * These caches are never evicted and each access locks the map it uses. globalList holds the "searches" and
   * "tradesearches" lists by setting name and principal, globalDeList the others by principal.
   */
  static HashMap globalList = new HashMap();
  static HashMap globalDeList = new HashMap();
}
