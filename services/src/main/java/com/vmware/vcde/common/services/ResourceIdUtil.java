package com.vmware.vcde.common.services;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.common.services.authorization.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.util.Arrays;

public class ResourceIdUtil {

   private static final String VAPI_PREFIX = "urn:vapi:";

   /**
    * Supported resource types and their vAPI type prefixes.
    */
   public enum RESOURCE_TYPE {
      CONTENT_LIBRARY("com.vmware.content.Library");

      private final String prefix;

      RESOURCE_TYPE(final String prefix) {
         this.prefix = prefix;
      }

      public String getPrefix() {
         return prefix;
      }

      /**
       * For CONTENT_LIBRARY this is "urn:vapi:com.vmware.content.Library".
       */
      public String getFullPrefix() {
         return new StringBuilder(VAPI_PREFIX).append(prefix).toString();
      }
   }

   /**
    * This method parses the provided string and returns the {@link RESOURCE_TYPE }
    * if it starts with one supported doc type
    * @param key is a part from the id
    * @return the matching resource type or null
    */
   public static RESOURCE_TYPE getResourceType(String key) {
      for (RESOURCE_TYPE docType : RESOURCE_TYPE.values()) {
         // The trailing ":" requires a separator after the type.
         // "urn:vapi:com.vmware.content.Library:abc" matches, while a longer type name sharing the
         // prefix does not. A null key throws NullPointerException.
         if (key.startsWith(docType.getFullPrefix() + ":")) {
            return docType;
         }
      }

      // Unsupported types give null, not an exception.
      return null;
   }

   /**
    * This method converts DynamicId to a resource id of the following format, supported by AuthZ:
    * 1. urn:vapi:com.vmware.content.Library:<ID>
    * @param objectId
    * @return the resource id
    * @throws InvalidArgument when the type of the id is not supported
    */
   public static String convertClsDynamicIdToResourceId(DynamicID objectId) throws InvalidArgument {
      final String[] supportedClsTypes = new String[] { RESOURCE_TYPE.CONTENT_LIBRARY.getPrefix() };
      if (Arrays.asList(supportedClsTypes).contains(objectId.getType())) {
         // For example, type "com.vmware.content.Library" with id "42" gives
         // "urn:vapi:com.vmware.content.Library:42".
         return VAPI_PREFIX + objectId.getType() + ":" + objectId.getId();
      } else {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.resource_type_not_supported, objectId.getType());
      }
   }

}
