/*
 * Wraps one commons-configuration properties file and passes typed lookups through to it, with or
 * without defaults.
 */
package com.vmware.vcde.configuration;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The settings of the program, read from a properties file.
 */
public class ConfigurationService {

   private final PropertiesConfiguration configuration;

   /**
    * @param path the path of the properties file
    * @throws ConfigurationException if the file cannot be read
    */
   public ConfigurationService(String path) throws ConfigurationException {
      // The constructor loads the file at once; no reloading strategy is set, so later edits to
      // the file are not seen.
      configuration = new PropertiesConfiguration(path);
   }

   public boolean containsKey(String key) {
      return configuration.containsKey(key);
   }

   /**
    * @return the value, or null when the key is not set
    */
   public String getString(String key) {
      // By default a value containing commas is split into a list, and getString then returns only
      // its first element.
      return configuration.getString(key);
   }

   /**
    * @throws java.util.NoSuchElementException when the key is not set
    */
   public int getInt(String key) {
      return configuration.getInt(key);
   }

   public int getInt(String key, int defaultValue) {
      // The default applies only to a missing key; a present value that is not a number throws
      // ConversionException.
      return configuration.getInt(key, defaultValue);
   }

   public long getLong(String key, long defaultValue) {
      return configuration.getLong(key, defaultValue);
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      return configuration.getBoolean(key, defaultValue);
   }
}
