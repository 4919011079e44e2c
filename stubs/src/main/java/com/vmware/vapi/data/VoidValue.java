// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** The output of an operation that returns nothing. */
public final class VoidValue extends DataValue {
   public static final VoidValue INSTANCE = new VoidValue();

   private VoidValue() {
   }

   @Override
   public String toString() {
      return "void";
   }
}
