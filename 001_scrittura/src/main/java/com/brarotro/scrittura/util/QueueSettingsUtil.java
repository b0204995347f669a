/*
 * Keeps one user's queue preferences in two sorted maps, general settings and per-queue visibility
 * settings, and persists each map as serialized bytes in a user-settings record keyed by principal
 * and setting name. Static loaders return the cached instance when its relevant map is non-empty;
 * otherwise they deserialize the stored bytes into the cached instance or a new one. Static savers
 * update or create the record and then cache the instance. Every static method locks the class,
 * and the single-key accessors lock the instance.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.tools.remote.IpiToolsFactoryUtil;
import com.brarotro.tools.remote.UserSettings;
import com.brarotro.tools.remote.UserSettingsPK;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

public final class QueueSettingsUtil {
  private static Category log = Category.getInstance(QueueSettingsUtil.class);

  public static final int DEFAULT_ITEMS_PER_PAGE = 50;
  /**
   * The two setting names split one principal's data into two stored records, so each map is
   * loaded and saved on its own.
   */
  public static final String KEY_ID_QUEUE_SETTINGS = "queuesettings";
  public static final String KEY_ID_QUEUE_VISIBILITY_SETTINGS = 
  	"queuevisibilitysettings";
  
  public static final String MAP_ID_ITEMS_PER_PAGE = "itemsperpage";

  /**
   * Both maps are replaced whole when loaded from bytes, so references to the old maps stop
   * tracking this instance.
   */
  private TreeMap queueSettings = new TreeMap();
  private TreeMap queueVisibilitySettings = new TreeMap();
  
  /**
   * This map is shared by all threads and guarded by the class lock.
   */
  private static HashMap globalQueueSettings = new HashMap();

  public synchronized Object get(String key) {
    return queueSettings.get(key);
  }

  public synchronized void put(String key, String value) {
    queueSettings.put(key, value);
  }
  
  public synchronized QueueVisibilitySettings getQueueVisibilitySettings(String queueNameKey) {
    // putQueueVisibilitySettings refuses null values, so this gives the same result as a plain
    // get: null only when there is no entry.
    if (!queueVisibilitySettings.containsKey(queueNameKey)) {
      return null;
    } else {
      return (QueueVisibilitySettings)queueVisibilitySettings.get(queueNameKey);
    }
  }

  /**
   * Returns the previous settings for the queue, or null when there were none; with a null
   * argument it only logs and stores nothing.
   */
  public synchronized QueueVisibilitySettings putQueueVisibilitySettings(String queueNameKey,
      QueueVisibilitySettings newSettings) {
  	if (queueNameKey == null || newSettings == null) {
  		log.error("putQueueVisibilitySettings: None of the input argument can" +
  		    " be null: queueNameKey = '" + queueNameKey + "' newSettings = '" + 
  		    newSettings + "'");
  		return null;
  	}
    return (QueueVisibilitySettings)queueVisibilitySettings.put(queueNameKey, 
      newSettings);
  }

  /**
   * Returns the live map without taking the instance lock; changes made through it become part of
   * what is saved next.
   */
  public TreeMap getQueueSettings() {
    return queueSettings;
  }

  public TreeMap getQueueVisibilitySettings() {
    return queueVisibilitySettings;
  }

  /**
   * Converts an object into a byte array by serializing it.
   * 
   * @param obj
   *          Object
   * @throws IOException
   * @return byte[]
   */
  private byte[] convertObjectToByteArray(Object obj) throws IOException {
    // A null object becomes an empty array rather than a serialized null; ObjectInputStream throws
    // EOFException when reading such an array back, because it has no stream header.
    if (obj == null)
      return new byte[0];
    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bos);
    oos.writeObject(obj);
    oos.flush();
    // Closing the object stream flushes its buffer into bos; toByteArray still returns the full
    // content, since closing a ByteArrayOutputStream has no effect.
    oos.close();
    bos.close();

    return bos.toByteArray();
  }

  private Object convertFromBytesToObject(byte[] bytes) throws IOException, 
    ClassNotFoundException {
    java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(bytes);
    java.io.ObjectInputStream ois = new java.io.ObjectInputStream(bis);
    Object retval = ois.readObject();
    ois.close();

    return retval;
  }

  private synchronized byte[] getQueueSettingsToBytes() throws IOException {
    return convertObjectToByteArray(queueSettings);
  }

  private synchronized byte[] getQueueVisibilitySettingsToBytes() throws IOException {
    return convertObjectToByteArray(queueVisibilitySettings);
  }

  private synchronized void setQueueSettingsFromBytes(byte[] bytes) throws IOException,
    ClassNotFoundException {
    // The stored bytes must hold a TreeMap; anything else fails with ClassCastException, which the
    // loaders rethrow as a RuntimeException.
    queueSettings = (TreeMap)convertFromBytesToObject(bytes);
  }

  private synchronized void setQueueVisibilitySettingsFromBytes(byte[] bytes) throws 
    IOException, ClassNotFoundException {
    queueVisibilitySettings = (TreeMap)convertFromBytesToObject(bytes);
  }


  /**
   * A cache hit needs a cached instance that has at least one general setting; an empty cached map
   * causes a reload from storage. The bytes go into the cached instance when there is one, so
   * everyone holding it sees them, but a newly built instance is not cached until it is saved.
   */
  public static synchronized QueueSettingsUtil getQueueSettingsForPrincipal(
    String principalName) {
    // Check to see if we already have them in a global cache of settings
    if (globalQueueSettings.containsKey(principalName) 
    	&& ((QueueSettingsUtil)globalQueueSettings.get(principalName))
    		.getQueueSettings().size() > 0 ) {
      log.debug("Already have queue settings in cache: " + principalName);
      return (QueueSettingsUtil)globalQueueSettings.get(principalName);
    } else {
      UserSettingsPK key = new UserSettingsPK();
      key.setPrincipal(principalName);
      key.setSettingName(KEY_ID_QUEUE_SETTINGS);
      try {
        UserSettings userSettings =
          IpiToolsFactoryUtil.getFactory().getUserSettingsHome()
          .findByPrimaryKey(key);
        QueueSettingsUtil queueSettingsUtil;
        if (globalQueueSettings.containsKey(principalName)) {
          queueSettingsUtil = 
            (QueueSettingsUtil)globalQueueSettings.get(principalName);
        } else {
          queueSettingsUtil = new QueueSettingsUtil();
        }
        queueSettingsUtil.setQueueSettingsFromBytes(userSettings
          .getSettings());
        return queueSettingsUtil;
      } catch (ObjectNotFoundException e) {
        // No settings are stored yet, just return a fresh
        // queuesettingsutil object
        return new QueueSettingsUtil();
      } catch (Exception e) {
        // Any other failure, such as the factory lookup or bad bytes, is logged with its stack
        // trace and rethrown unchecked with only the message.
        log.error("Unable to load settings: " + e.getMessage(), e);
        throw new RuntimeException("Unable to load settings: " + e.getMessage());
      }
    }
  }

  /**
   * Same flow as the general loader, but keyed on the visibility setting name and map. Both
   * loaders share one cache entry per principal, so a cached instance can have one map filled and
   * the other still empty.
   */
  public static synchronized QueueSettingsUtil getQueueVisibilitySettingsForPrincipal(
    String principalName) {
    // Check to see if we already have them in a global cache of settings
    if (globalQueueSettings.containsKey(principalName) 
    	&& ((QueueSettingsUtil)globalQueueSettings.get(principalName))
    		.getQueueVisibilitySettings().size() > 0 ) {
      log.debug("Already have queue visibility settings in cache: " + principalName);
      return (QueueSettingsUtil)globalQueueSettings.get(principalName);
    } else {
      UserSettingsPK key = new UserSettingsPK();
      key.setPrincipal(principalName);
      key.setSettingName(KEY_ID_QUEUE_VISIBILITY_SETTINGS);
      try {
        UserSettings userSettings =
          IpiToolsFactoryUtil.getFactory().getUserSettingsHome()
          .findByPrimaryKey(key);
        QueueSettingsUtil queueSettingsUtil;
        if (globalQueueSettings.containsKey(principalName)) {
          queueSettingsUtil = 
            (QueueSettingsUtil)globalQueueSettings.get(principalName);
        } else {
          queueSettingsUtil = new QueueSettingsUtil();
        }
        queueSettingsUtil.setQueueVisibilitySettingsFromBytes(userSettings
          .getSettings());
        return queueSettingsUtil;
      } catch (ObjectNotFoundException e) {
        // No settings are stored yet, just return a fresh
        // queuesettingsutil object
        return new QueueSettingsUtil();
      } catch (Exception e) {
        log.error("Unable to load settings: " + e.getMessage(), e);
        throw new RuntimeException("Unable to load settings: " + e.getMessage());
      }
    }
  }
  
  /**
   * Returns null if any argument is null. Example: the first call for queue "Q" with nothing
   * stored builds settings sized by qc.maxOptionalColumnsNo, merges them with qc and saves them;
   * later calls find them already merged and return without saving.
   */
  public static synchronized QueueVisibilitySettings getQueueVisibilitySettingsForPrincipal(
  		String principalName, String queueName, QueueConfig qc) {
  	if (principalName == null || queueName == null || qc == null) {
  		log.error("");
  		return null;
  	}
    QueueSettingsUtil qsu = getQueueVisibilitySettingsForPrincipal(
      principalName);
    
    QueueVisibilitySettings qvs = qsu.getQueueVisibilitySettings(queueName);
    if (qvs == null) {
      qvs = new QueueVisibilitySettings(qc.maxOptionalColumnsNo);
    }
    // Sync settings w/ queue config
    if (!qvs.isMergedWithQueueConfig()) {
       qvs.mergeWithQueueConfig(qc);
      
      qsu.putQueueVisibilitySettings(queueName, qvs);
      QueueSettingsUtil.saveQueueVisibilitySettingsForPrincipal(principalName, qsu);
    }
    
    return qvs;
  }
  
  /**
   * Any exception from the lookup or the write, not only a missing record, falls through to
   * creating a new record.
   */
  public static synchronized void saveQueueSettingsForPrincipal(
      String principalName, 
      QueueSettingsUtil queueSettingsUtil) {
    UserSettingsPK key = new UserSettingsPK();
    key.setPrincipal(principalName);
    key.setSettingName(KEY_ID_QUEUE_SETTINGS);
    try {
      UserSettings userSettings =
        IpiToolsFactoryUtil.getFactory().getUserSettingsHome()
        .findByPrimaryKey(key);
      userSettings.setSettings(queueSettingsUtil
        .getQueueSettingsToBytes());
    } catch (Exception e) {
      // If serializing or creating fails, the error is logged and rethrown unchecked before the
      // cache is updated, so the cache keeps its previous instance.
      try {
        UserSettings userSettings =
          IpiToolsFactoryUtil.getFactory().getUserSettingsHome().create(key);
        userSettings.setSettings(queueSettingsUtil
          .getQueueSettingsToBytes());
      } catch (IOException ioe) {
        ioe.printStackTrace();
        log.error("Unable to save settings: " + ioe.getMessage(), ioe);
        throw new RuntimeException("Unable to save settings: " + ioe.getMessage());
      } catch (CreateException ce) {
        ce.printStackTrace();
        log.error("Unable to save settings: " + ce.getMessage(), ce);
        throw new RuntimeException("Unable to save settings: " + ce.getMessage());
      }
    }
    // Store these settings in a cache for quick access
    globalQueueSettings.put(principalName, queueSettingsUtil);
  }
  
  /**
   * Mirrors the general save for the visibility map. Since the cache holds one instance per
   * principal, this replaces whatever instance was cached, including one the general loader
   * filled.
   */
  public static synchronized void saveQueueVisibilitySettingsForPrincipal(
      String principalName, 
      QueueSettingsUtil queueSettingsUtil) {
    UserSettingsPK key = new UserSettingsPK();
    key.setPrincipal(principalName);
    key.setSettingName(KEY_ID_QUEUE_VISIBILITY_SETTINGS);
    try {
      UserSettings userSettings =
        IpiToolsFactoryUtil.getFactory().getUserSettingsHome()
        .findByPrimaryKey(key);
      userSettings.setSettings(queueSettingsUtil
        .getQueueVisibilitySettingsToBytes());
    } catch (Exception e) {
      try {
        UserSettings userSettings =
          IpiToolsFactoryUtil.getFactory().getUserSettingsHome().create(key);
        userSettings.setSettings(queueSettingsUtil
          .getQueueVisibilitySettingsToBytes());
      } catch (IOException ioe) {
        ioe.printStackTrace();
        log.error("Unable to save settings: " + ioe.getMessage(), ioe);
        throw new RuntimeException("Unable to save queue visibility settings: " + 
        		ioe.getMessage());
      } catch (CreateException ce) {
        ce.printStackTrace();
        log.error("Unable to save queue visibility settings: " + ce.getMessage(), 
        		ce);
        throw new RuntimeException("Unable to save queue visibility settings: " + 
        		ce.getMessage());
      }
    }
    // Store these settings in a cache for quick access
    globalQueueSettings.put(principalName, queueSettingsUtil);
  }
}
