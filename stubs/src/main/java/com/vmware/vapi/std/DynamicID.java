// Stand-in: vAPI standard type of the management platform (no registry serves it).
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

import java.util.Objects;

/** The id of a resource together with its resource type. */
public class DynamicID implements Structure {
   private String type;
   private String id;

   public DynamicID() {
   }

   public DynamicID(String type, String id) {
      this.type = type;
      this.id = id;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof DynamicID && Objects.equals(type, ((DynamicID) o).type)
            && Objects.equals(id, ((DynamicID) o).id);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, id);
   }

   @Override
   public String toString() {
      return type + ":" + id;
   }
}
