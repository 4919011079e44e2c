// Stand-in: binding of the authorization vAPI service of the management platform (no registry
// serves it).
package com.vmware.cis.authz;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

/** The structures of the permission service. */
public interface PermissionTypes {

   /** A permission to create: roles given to a principal on a resource. */
   class CreateSpec implements Structure {
      private DynamicID resourceId;
      private Principal principal;
      private List<String> roleId;
      private Boolean propagate;

      public DynamicID getResourceId() {
         return resourceId;
      }

      public void setResourceId(DynamicID resourceId) {
         this.resourceId = resourceId;
      }

      public Principal getPrincipal() {
         return principal;
      }

      public void setPrincipal(Principal principal) {
         this.principal = principal;
      }

      public List<String> getRoleId() {
         return roleId;
      }

      public void setRoleId(List<String> roleId) {
         this.roleId = roleId;
      }

      public Boolean getPropagate() {
         return propagate;
      }

      public void setPropagate(Boolean propagate) {
         this.propagate = propagate;
      }
   }

   /** Which permissions to list: those of a resource, with or without inherited ones. */
   class QuerySpec implements Structure {
      private DynamicID resourceId;
      private Boolean inheritance;

      public DynamicID getResourceId() {
         return resourceId;
      }

      public void setResourceId(DynamicID resourceId) {
         this.resourceId = resourceId;
      }

      public Boolean getInheritance() {
         return inheritance;
      }

      public void setInheritance(Boolean inheritance) {
         this.inheritance = inheritance;
      }
   }

   /** A stored permission: a created one with its id. */
   class Info extends CreateSpec {
      private String id;

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }
   }
}
