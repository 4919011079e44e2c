/*
 * Wraps one slf4j logger; each level has a plain form and a form that takes the throwable first,
 * and all of them go through the shared format helper.
 */
package com.vmware.vsphere.vcde.logging;

import java.text.MessageFormat;

/**
 * Logger of the product. Messages take {0}-style (MessageFormat) placeholders and are written
 * through slf4j; a message is formatted only when its level is enabled.
 */
public class Logger {

   private final org.slf4j.Logger delegate;

   public Logger(org.slf4j.Logger delegate) {
      this.delegate = delegate;
   }

   /**
    * Without arguments the message passes through unchanged. With arguments, MessageFormat
    * applies: an apostrophe quotes the rest ("can't {0}" gives "cant {0}"), and numbers get locale
    * grouping (1234 may print as "1,234").
    */
   private static String format(String message, Object... args) {
      return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
   }

   public boolean isTraceEnabled() {
      return delegate.isTraceEnabled();
   }

   public boolean isDebugEnabled() {
      return delegate.isDebugEnabled();
   }

   public void trace(String message, Object... args) {
      // Checking the level first skips the cost of formatting when the level is off.
      if (delegate.isTraceEnabled()) {
         delegate.trace(format(message, args));
      }
   }

   public void trace(Throwable t, String message, Object... args) {
      if (delegate.isTraceEnabled()) {
         // The throwable is passed as slf4j's last argument, so its stack trace is printed after
         // the message.
         delegate.trace(format(message, args), t);
      }
   }

   public void debug(String message, Object... args) {
      if (delegate.isDebugEnabled()) {
         delegate.debug(format(message, args));
      }
   }

   public void debug(Throwable t, String message, Object... args) {
      if (delegate.isDebugEnabled()) {
         delegate.debug(format(message, args), t);
      }
   }

   public void info(String message, Object... args) {
      if (delegate.isInfoEnabled()) {
         delegate.info(format(message, args));
      }
   }

   public void info(Throwable t, String message, Object... args) {
      if (delegate.isInfoEnabled()) {
         delegate.info(format(message, args), t);
      }
   }

   public void warn(String message, Object... args) {
      if (delegate.isWarnEnabled()) {
         delegate.warn(format(message, args));
      }
   }

   public void warn(Throwable t, String message, Object... args) {
      if (delegate.isWarnEnabled()) {
         delegate.warn(format(message, args), t);
      }
   }

   public void error(String message, Object... args) {
      if (delegate.isErrorEnabled()) {
         delegate.error(format(message, args));
      }
   }

   public void error(Throwable t, String message, Object... args) {
      if (delegate.isErrorEnabled()) {
         delegate.error(format(message, args), t);
      }
   }

   /**
    * Logs an error the program cannot recover from; slf4j has no fatal level, so it is written at
    * error level with a FATAL prefix.
    */
   public void fatal(Throwable t, String message, Object... args) {
      // Unlike the other methods there is no level check here, so the message is always formatted.
      delegate.error("FATAL: " + format(message, args), t);
   }
}
