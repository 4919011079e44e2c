/*
 * Holds both ids in one per-thread array, read and replaced together; a thread has none until set
 * is called.
 */
package com.vmware.vsphere.vcde.activation;

import java.util.UUID;

/**
 * The activation and operation ids of the work the current thread does, for tracing a request
 * across threads.
 */
public final class Activation {

   /**
    * Index 0 holds the activation id and index 1 the operation id; a pooled thread keeps them for
    * its next task until clear is called.
    */
   private static final ThreadLocal<String[]> IDS = new ThreadLocal<>();

   private Activation() {
   }

   public static String getActivationId() {
      String[] ids = IDS.get();
      return ids == null ? null : ids[0];
   }

   public static String getOperationId() {
      String[] ids = IDS.get();
      return ids == null ? null : ids[1];
   }

   public static void set(String activationId, String operationId) {
      IDS.set(new String[] { activationId, operationId });
   }

   /** Gives the thread a new operation id unless it has one. */
   public static void generateOperationIdIfUnset() {
      // The activation id is kept: ids (a1, null) become (a1, a random UUID), and with no ids at
      // all the result is (null, a random UUID).
      if (getOperationId() == null) {
         set(getActivationId(), UUID.randomUUID().toString());
      }
   }

   public static void clear() {
      IDS.remove();
   }
}
