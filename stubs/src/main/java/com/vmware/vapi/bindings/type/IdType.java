// Stand-in: vAPI bindings type model of the management platform (no registry serves it).
package com.vmware.vapi.bindings.type;

/** An identifier of a resource of the given resource type. */
public class IdType implements Type {
   private final String resourceType;

   public IdType(String resourceType) {
      this.resourceType = resourceType;
   }

   public String getResourceType() {
      return resourceType;
   }
}
