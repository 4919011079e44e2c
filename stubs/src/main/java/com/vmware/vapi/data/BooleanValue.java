// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** A boolean value. */
public final class BooleanValue extends DataValue {
   private final boolean value;

   public BooleanValue(boolean value) {
      this.value = value;
   }

   public boolean getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof BooleanValue && java.util.Objects.equals(value, ((BooleanValue) o).value);
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hashCode(value);
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
