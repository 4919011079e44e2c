/*
 * Wraps SLF4J loggers, looked up by class or by name, in the product's Logger type; the class
 * itself is never instantiated.
 */
package com.vmware.vsphere.vcde.logging.helper;

import com.vmware.vsphere.vcde.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * Hands out the product's loggers.
 */
public final class LoggerHelper {

   private LoggerHelper() {
   }

   public static Logger getLogger(Class<?> clazz) {
      return new Logger(LoggerFactory.getLogger(clazz));
   }

   public static Logger getLogger(String name) {
      return new Logger(LoggerFactory.getLogger(name));
   }
}
