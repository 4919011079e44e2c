package com.vmware.vcde.util.process;

/**
 * Waits for a process to end; the exit code stays null until it has.
 */
public class ProcessWorker extends Thread {

   private final Process process;
   private volatile Integer exitCode;

   public ProcessWorker(Process process) {
      this.process = process;
      setDaemon(true);
   }

   @Override
   public void run() {
      try {
         exitCode = process.waitFor();
      } catch (InterruptedException e) {
         // The caller gave up waiting; the exit code stays null.
      }
   }

   public Integer getExitCode() {
      return exitCode;
   }
}
