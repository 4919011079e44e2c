// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named structure: fields in the order they were set. */
public class StructValue extends DataValue {
   private final String name;
   private final Map<String, DataValue> fields = new LinkedHashMap<>();

   public StructValue(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setField(String field, DataValue value) {
      fields.put(field, value);
   }

   public boolean hasField(String field) {
      return fields.containsKey(field);
   }

   /** @return the field's value, or null when the structure has no such field */
   public DataValue getField(String field) {
      return fields.get(field);
   }

   public Map<String, DataValue> getFields() {
      return Collections.unmodifiableMap(fields);
   }

   @Override
   public String toString() {
      return name + fields;
   }
}
