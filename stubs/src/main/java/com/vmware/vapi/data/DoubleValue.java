// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** A double value. */
public final class DoubleValue extends DataValue {
   private final double value;

   public DoubleValue(double value) {
      this.value = value;
   }

   public double getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof DoubleValue && java.util.Objects.equals(value, ((DoubleValue) o).value);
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
