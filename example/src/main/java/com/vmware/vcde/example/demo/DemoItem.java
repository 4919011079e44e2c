/*
 * Describes the demo item to vAPI bindings. A static StructType lists its two fields and names id
 * as the key, and every instance returns that one type. The no-argument constructor and the
 * setters let the bindings create and fill instances.
 */
package com.vmware.vcde.example.demo;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.type.IdType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The model of the example's demo pull-provider component: an item with an id (its model key, of
 * resource type com.vmware.vcde.example.DemoItem) and a name.
 */
public class DemoItem implements StaticStructure {

   public static final String RESOURCE_TYPE = "com.vmware.vcde.example.DemoItem";

   private static final StructType TYPE;
   static {
      // LinkedHashMap keeps the declared field order, with id first and then name.
      Map<String, Type> fields = new LinkedHashMap<>();
      // The IdType on id carries RESOURCE_TYPE, which ties item ids to that resource type.
      fields.put("id", new IdType(RESOURCE_TYPE));
      fields.put("name", new StringType());
      // The last argument lists the key fields, and id is the only one.
      TYPE = new StructType("com.vmware.vcde.example.demo_item", fields, DemoItem.class,
            Collections.singletonList("id"));
   }

   private String id;
   private String name;

   public DemoItem() {
   }

   public DemoItem(String id, String name) {
      this.id = id;
      this.name = name;
   }

   @Override
   public StructType _getType() {
      return TYPE;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
