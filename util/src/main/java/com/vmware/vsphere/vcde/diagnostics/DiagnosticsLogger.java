/*
 * Timers report through record, which updates the per-name counters and logs the running mean; the
 * logger is named "diagnostics." plus the component, e.g. diagnostics.IS_PUBLISHING.
 */
package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Keeps the count and total duration of the timed samples of one component and logs each sample
 * at debug level.
 */
public class DiagnosticsLogger {

   private final Logger logger;
   /**
    * For each operation name, slot 0 counts the samples and slot 1 sums their milliseconds.
    */
   private final Map<String, AtomicLongArray> samples = new ConcurrentHashMap<>();

   DiagnosticsLogger(ComponentType componentType) {
      logger = LoggerHelper.getLogger("diagnostics." + componentType.name());
   }

   /**
    * @param name the name of the measured operation
    * @param unit the unit of the measure
    * @return a timer that records one sample when closed
    */
   public DiagnosticTimer rateSampleTimer(String name, Unit unit) {
      return new DiagnosticTimer(this, name);
   }

   void record(String name, long millis) {
      AtomicLongArray sample = samples.computeIfAbsent(name, n -> new AtomicLongArray(2));
      long count = sample.incrementAndGet(0);
      long total = sample.addAndGet(1, millis);
      // The mean uses integer division: samples of 10 and 25 ms give count 2, total 35 and mean
      // 17.
      logger.debug("{0}: {1} ms (samples {2}, mean {3} ms)", name, millis, count, total / count);
   }
}
