// Stand-in: binding of the authorization vAPI service of the management platform (no registry
// serves it).
package com.vmware.cis.authz;

import com.vmware.vapi.bindings.Structure;

import java.util.Objects;

/** A user (userName set) or a group (groupName set) that permissions are given to. */
public class Principal implements Structure {

   public enum Type {
      USER, GROUP
   }

   private Type type;
   private String userName;
   private String groupName;

   public Type getType() {
      return type;
   }

   public void setType(Type type) {
      this.type = type;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof Principal)) {
         return false;
      }
      Principal other = (Principal) o;
      return type == other.type && Objects.equals(userName, other.userName)
            && Objects.equals(groupName, other.groupName);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, userName, groupName);
   }

   @Override
   public String toString() {
      return type + ":" + (type == Type.GROUP ? groupName : userName);
   }
}
