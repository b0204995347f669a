/*
 * Loads key-value settings from custom.properties, in the directory given by the scrittura.home
 * system property or else /opt/scrittura3, into one shared static Properties. Loading runs when
 * the class initializes, again on each construction and on any explicit loadProperties call; each
 * load adds into the same map, so keys in the file replace earlier values while keys no longer in
 * the file stay. It also reports the local port from ScritturaConfig and the host name.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Loads custom properties from the custom.properties location.
 * 
 */

public class CustomProperties {

  private static Category log = Category.getInstance(CustomProperties.class);

  private static final String SCRIT_PROPS_FILENAME = "custom.properties";

  private static final String SCRIT_PROPS_DEFAULT_DIR = "/opt/scrittura3";

  static Properties customProps = new Properties();
  static String scritturaDir = SCRIT_PROPS_DEFAULT_DIR;

  static {
    loadProperties();
  }

  public CustomProperties() {
    loadProperties();
  }

  public static void loadProperties() {
    String pathname;

    // A null or empty property falls back to the default, so an unset property gives
    // /opt/scrittura3/custom.properties with a Unix separator.
    scritturaDir = System.getProperty("scrittura.home");
    if ((scritturaDir == null) || ("".equals(scritturaDir)))
      scritturaDir = SCRIT_PROPS_DEFAULT_DIR;

    pathname = scritturaDir + File.separatorChar + SCRIT_PROPS_FILENAME;

    try {
      customProps.load(new FileInputStream(pathname));
      log.info("Loaded " + SCRIT_PROPS_FILENAME + " from " + pathname);
    } catch (FileNotFoundException e) {
      log.warn("Properties file not found: " + pathname);
    } catch (IOException e) {
      log.error("IOException in CustomProperties - unable to load file: "
          + pathname, e);
    }
  }

  /**
   * Returns null for a key absent from every load so far.
   */
  public static String get(String key) {
    return customProps.getProperty(key);
  }

  /**
   * Returns the shared map itself, so a caller's changes are seen by every later get.
   */
  public static Properties getProperties() {
    return customProps;
  }

  public static String getDirectory() {
    return scritturaDir;
  }

  /**
   * Get the server port number in use.
   * 
   * @return the local server port
   */
  public static String getServerPort() {
    ScritturaConfig config = ScritturaConfig.getInstance();
    return config.getLocalPort();
  }

  /**
   * Get the server host name in use.
   * 
   * @return the local host name, or an empty string if it cannot be determined
   */
  public static String getServerName() {
    String name = "";
    try {
      name = InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      log.warn("Problem getting host name: " + e.getMessage());
    }
    return name;
  }

}
