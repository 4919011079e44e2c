/*
 * A process-wide singleton that creates each component's diagnostics logger once and hands the
 * same one to every caller.
 */
package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one diagnostics logger per component.
 */
public final class DiagnosticsLoggerFactory {

   private static final DiagnosticsLoggerFactory INSTANCE = new DiagnosticsLoggerFactory();

   private final Map<ComponentType, DiagnosticsLogger> loggers = new ConcurrentHashMap<>();

   private DiagnosticsLoggerFactory() {
   }

   public static DiagnosticsLoggerFactory getInstance() {
      return INSTANCE;
   }

   public DiagnosticsLogger getLogger(ComponentType componentType) {
      // computeIfAbsent builds the logger once per component, so all callers add to the same
      // counts.
      return loggers.computeIfAbsent(componentType, DiagnosticsLogger::new);
   }
}
