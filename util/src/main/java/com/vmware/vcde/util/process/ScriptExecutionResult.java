/*
 * An immutable pair of a script's exit code and its standard output as text.
 */
package com.vmware.vcde.util.process;

/**
 * Exit code and standard output of an external script.
 */
public class ScriptExecutionResult {

   private final int returnCode;
   private final String output;

   public ScriptExecutionResult(int returnCode, String output) {
      this.returnCode = returnCode;
      this.output = output;
   }

   public int getReturnCode() {
      return returnCode;
   }

   public String getOutput() {
      return output;
   }
}
