// Stand-in: binding of the authorization vAPI service of the management platform (no registry
// serves it).
package com.vmware.cis.authz;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

/** The structures of the privilege service. */
public interface PrivilegeTypes {

   /** Whose privileges on which resource: a user and the groups the user belongs to. */
   class QuerySpec implements Structure {
      private DynamicID resourceId;
      private String userName;
      private List<String> groupName;

      public DynamicID getResourceId() {
         return resourceId;
      }

      public void setResourceId(DynamicID resourceId) {
         this.resourceId = resourceId;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public List<String> getGroupName() {
         return groupName;
      }

      public void setGroupName(List<String> groupName) {
         this.groupName = groupName;
      }
   }
}
