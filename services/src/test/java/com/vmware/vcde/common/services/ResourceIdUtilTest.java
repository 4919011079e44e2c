/*
 * Checks that a content-library DynamicID becomes a urn:vapi:type:id resource id whose type reads
 * back as CONTENT_LIBRARY. It also checks that a library-item id yields no type, and that an
 * unsupported DynamicID type raises InvalidArgument with a message naming the type.
 */
package com.vmware.vcde.common.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InvalidArgument;

import org.junit.jupiter.api.Test;

/** Resource ids of the authorization service from content-library ids, and their type. */
class ResourceIdUtilTest {

   @Test
   void libraryIdToResourceIdAndBackToItsType() {
      String resourceId = ResourceIdUtil.convertClsDynamicIdToResourceId(
            new DynamicID("com.vmware.content.Library", "lib-0001"));
      assertEquals("urn:vapi:com.vmware.content.Library:lib-0001", resourceId);
      assertEquals(ResourceIdUtil.RESOURCE_TYPE.CONTENT_LIBRARY, ResourceIdUtil.getResourceType(resourceId));
      // getResourceType returns null for a type it doesn't map, rather than throwing.
      assertNull(ResourceIdUtil.getResourceType("urn:vapi:com.vmware.content.LibraryItem:item-1"));
   }

   @Test
   void anotherTypeIsAnInvalidArgument() {
      InvalidArgument error = assertThrows(InvalidArgument.class, () -> ResourceIdUtil
            .convertClsDynamicIdToResourceId(new DynamicID("com.vmware.content.library.Item", "item-1")));
      // Only the default text of the first message is compared.
      assertEquals("The resource type com.vmware.content.library.Item is not supported.",
            error.getMessages().get(0).getDefaultMessage());
   }
}
