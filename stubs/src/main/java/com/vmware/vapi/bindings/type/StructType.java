// Stand-in: vAPI bindings type model of the management platform (no registry serves it).
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.bindings.Structure;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The type of a structure: its name, fields, binding class and (for models) key fields. */
public class StructType implements Type {
   private final String name;
   private final Map<String, Type> fields;
   private final Class<? extends Structure> bindingClass;
   private final List<String> modelKeyFields;

   /**
    * @param modelKeyFields the fields that identify a model object, or null when the structure
    *           is no model
    */
   public StructType(String name, Map<String, Type> fields, Class<? extends Structure> bindingClass,
         List<String> modelKeyFields) {
      this.name = name;
      this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
      this.bindingClass = bindingClass;
      this.modelKeyFields = modelKeyFields == null ? null : Collections.unmodifiableList(modelKeyFields);
   }

   /** @return the vAPI name, e.g. com.vmware.content.library_model */
   public String getName() {
      return name;
   }

   /** @return the field names, in their declared order */
   public Set<String> getFieldNames() {
      return fields.keySet();
   }

   /** @return the field's type, or null when there is no such field */
   public Type getField(String field) {
      return fields.get(field);
   }

   public Class<? extends Structure> getBindingClass() {
      return bindingClass;
   }

   /** @return the model key fields, or null when the structure is no model */
   public List<String> getModelKeyFields() {
      return modelKeyFields;
   }
}
