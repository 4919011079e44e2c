/*
 * Unchecked, so callers that run scripts need not declare it; it carries either a message or the
 * underlying cause.
 */
package com.vmware.vcde.util.process;

/**
 * Raised when an external script fails to start, times out or is interrupted.
 */
public class ScriptException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ScriptException(String message) {
      super(message);
   }

   public ScriptException(Throwable cause) {
      super(cause);
   }
}
