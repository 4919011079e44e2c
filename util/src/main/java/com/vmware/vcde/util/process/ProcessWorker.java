/*
 * Drains a child process's standard output on a daemon thread before waiting for the process,
 * keeping the output, the read error and the exit code in volatile fields that other threads read.
 */
package com.vmware.vcde.util.process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a process's standard output while it runs, then waits for it to end; the exit code stays
 * null until it has.
 */
public class ProcessWorker extends Thread {

   private final Process process;
   private volatile Integer exitCode;
   /**
    * Starts empty and is replaced only once reading has finished, so a reader never sees partial
    * output.
    */
   private volatile byte[] output = new byte[0];
   private volatile IOException outputError;

   public ProcessWorker(Process process) {
      this.process = process;
      setDaemon(true);
   }

   @Override
   public void run() {
      try {
         // Read first, so a script that writes more than the pipe holds is not blocked.
         output = process.getInputStream().readAllBytes();
      } catch (IOException e) {
         outputError = e;
      }
      try {
         // The exit code is written after the output and both are volatile, so a thread that sees
         // a non-null exit code also sees the whole output.
         exitCode = process.waitFor();
      } catch (InterruptedException e) {
         // The caller gave up waiting; the exit code stays null.
      }
   }

   public Integer getExitCode() {
      return exitCode;
   }

   /**
    * @return the standard output read, once the exit code is set
    * @throws IOException when it could not be read
    */
   public InputStream getOutput() throws IOException {
      if (outputError != null) {
         throw outputError;
      }
      // Each call returns a fresh stream over the same bytes, so the output can be read more than
      // once.
      return new ByteArrayInputStream(output);
   }
}
