package com.vmware.vcde.util.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to run external script.
 */
public class ScriptExecutionUtils {
   private static final Logger logger = LoggerFactory.getLogger(ScriptExecutionUtils.class);

   public static final int DEFAULT_PROCESS_WAIT_TIMEOUT_MS = 15000;

   private ScriptExecutionUtils() {
   }

   /**
    * Runs the script represented by the ProcessBuilder and returns the process execution exit code and output.
    * @param logPrefix Prefix string used for log messages.
    * @param processBuilder Represents the external script to execute and its parameters.
    * @param processTimeout The timeout in msecs to wait for the script execution.
    * @return Script execution result.
    * @throws ScriptException if the script fails, times out or is interrupted
    */
   public static ScriptExecutionResult runScriptProcess(String logPrefix, ProcessBuilder processBuilder, int processTimeout) {
      Process process = null;
      try {

         // A zero or negative timeout falls back to 15000 ms.
         if (processTimeout <= 0) {
            processTimeout = DEFAULT_PROCESS_WAIT_TIMEOUT_MS;
         }

         int exitCode = -1;
         process = processBuilder.start();

         ProcessWorker worker = new ProcessWorker(process);
         worker.start();
         try {
            // join bounds the wait. A null exit code afterwards means the worker had not finished
            // within processTimeout.
            worker.join(processTimeout);
            if (worker.getExitCode() != null) {
               exitCode = worker.getExitCode();
            } else {
               worker.interrupt();
               logger.error("{} : Timed out while running script {}.", logPrefix, processBuilder.command());
               throw new ScriptException("Operation timed out.");
            }
         } catch (InterruptedException ex) {
            worker.interrupt();
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("{}: interrupted while running script {}.", logPrefix, processBuilder, ex);
            throw new ScriptException("Operation interrupted.");
         }

         // Only standard output is captured (the worker read it while the script ran), decoded as
         // UTF-8. Error output shows up only if the builder redirects it.
         BufferedReader reader = new BufferedReader(new InputStreamReader(worker.getOutput(), StandardCharsets.UTF_8));
         StringBuilder output = new StringBuilder();

         // Lines are joined without a trailing separator: "a", "b", "c" give "a; b; c", and no
         // output gives "".
         String line = reader.readLine();
         while (line != null) {
            output.append(line);
            line = reader.readLine();
            if (line != null) {
               // Separate output lines with a delimiter.
               output.append("; ");
            }
         }

         logger.debug("{}: script return code={}, return message={}", logPrefix, exitCode, output);
         return new ScriptExecutionResult(exitCode, output.toString());

      } catch (IOException ioe) {
         logger.error("{}: error executing script {}.", logPrefix, processBuilder, ioe);
         throw new ScriptException(ioe);
      } finally {
         // Runs on every path, including timeout and interruption, so the script never outlives
         // this call.
         if (process != null) {
            process.destroy();
         }
      }
   }

   /**
    * Runs the script represented by the ProcessBuilder and returns the process execution exit code and output.
    * @param logPrefix Prefix string used for log messages.
    * @param processBuilder Represents the external script to execute and its parameters.
    * @return Script execution result.
    * @throws ScriptException if the script fails, times out or is interrupted
    */
   public static ScriptExecutionResult runScriptProcess(final String logPrefix, final ProcessBuilder processBuilder) {
      return runScriptProcess(logPrefix, processBuilder, DEFAULT_PROCESS_WAIT_TIMEOUT_MS);
   }

   /**
    * Creates a callable for script execution.
    *
    * @param logPrefix Prefix string used for log messages.
    * @param processBuilder Represents the external script to execute and its parameters.
    *
    * @return Callable object.
    */
   public static Callable<ScriptExecutionResult> createCallableForScript(
         final String logPrefix, final ProcessBuilder processBuilder) {

      // The callable always uses the default timeout, and ScriptException propagates out of
      // call().
      return new Callable<ScriptExecutionResult>() {
         @Override
         public ScriptExecutionResult call() throws Exception {
            return runScriptProcess(logPrefix, processBuilder);
         }
      };
   }
}
