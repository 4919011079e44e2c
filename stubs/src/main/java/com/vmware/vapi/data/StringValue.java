// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** A String value. */
public final class StringValue extends DataValue {
   private final String value;

   public StringValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof StringValue && java.util.Objects.equals(value, ((StringValue) o).value);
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
