/*
 * Created only by DiagnosticsLogger, since the constructor is package-private, and reports back to
 * it on close; fits try-with-resources.
 */
package com.vmware.vsphere.vcde.diagnostics;

/**
 * Measures one sample from its creation until it is closed.
 */
public class DiagnosticTimer implements AutoCloseable {

   private final DiagnosticsLogger logger;
   private final String name;
   private final long start = System.nanoTime();

   DiagnosticTimer(DiagnosticsLogger logger, String name) {
      this.logger = logger;
      this.name = name;
   }

   @Override
   public void close() {
      // Each close records one more sample; fractions of a millisecond are dropped, so 1.9 ms
      // records 1.
      logger.record(name, (System.nanoTime() - start) / 1_000_000);
   }
}
