// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** A long value. */
public final class IntegerValue extends DataValue {
   private final long value;

   public IntegerValue(long value) {
      this.value = value;
   }

   public long getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof IntegerValue && java.util.Objects.equals(value, ((IntegerValue) o).value);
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
