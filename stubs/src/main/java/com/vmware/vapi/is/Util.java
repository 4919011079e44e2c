// Stand-in: inventory-service serializer library of the management platform (ids of published
// documents, and the naming that Serializer and Deserializer share).
package com.vmware.vapi.is;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public final class Util {
   static final String QS = "urn:vmware:queryservice";
   static final String XLINK = "http://www.w3.org/1999/xlink";

   private Util() {
   }

   /** @return urn:vapi:&lt;resourceType&gt;:&lt;id&gt;, then :&lt;serverGuid&gt; when one is given */
   public static String generateResourceId(String id, String resourceType, String serverGuid) {
      return "urn:vapi:" + resourceType + ":" + id + (serverGuid == null ? "" : ":" + serverGuid);
   }

   /** @return the resource id of the object, then :&lt;modelTypeName&gt; */
   public static String generateDocumentId(String id, String resourceType, String modelTypeName) {
      return generateResourceId(id, resourceType, null) + ":" + modelTypeName;
   }

   /** An id that is already a URN stays as it is; any other is qualified with its resource type. */
   static String resourceId(String id, String resourceType) {
      return id.startsWith("urn:") ? id : generateResourceId(id, resourceType, null);
   }

   /** Element name of a field or type: the last dotted part, snake_case to mixedCase. */
   static String elementName(String name) {
      StringBuilder sb = new StringBuilder();
      boolean upper = false;
      for (char c : name.substring(name.lastIndexOf('.') + 1).toCharArray()) {
         if (c == '_') {
            upper = true;
         } else {
            sb.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
         }
      }
      return sb.toString();
   }

   /** The bean property of the binding class that holds the field. */
   static PropertyDescriptor property(Class<?> bindingClass, String field) throws IntrospectionException {
      String name = elementName(field);
      for (PropertyDescriptor p : Introspector.getBeanInfo(bindingClass).getPropertyDescriptors()) {
         if (p.getName().equals(name)) {
            return p;
         }
      }
      throw new IntrospectionException(bindingClass.getName() + " has no property for field " + field);
   }
}
