// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** A value that may be unset. */
public final class OptionalValue extends DataValue {
   public static final OptionalValue UNSET = new OptionalValue(null);

   private final DataValue value;

   public OptionalValue(DataValue value) {
      this.value = value;
   }

   /** @return the value, or null when unset */
   public DataValue getValue() {
      return value;
   }

   @Override
   public String toString() {
      return value == null ? "<unset>" : value.toString();
   }
}
