package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This is the "reference" part of a Quickspecs design. All vCDE entities are
 * stored as JSON documents in Quickspecs. This class is representing a pointer
 * to one specific object.
 * </p>
 */
public class VmodlEntityRef {

   private final String resourceId;
   private final Class<? extends Structure> bindingClass;

   public VmodlEntityRef(String resourceId, Class<? extends Structure> bindingClass) {
      // Rejects null and "" with a NullPointerException, not an IllegalArgumentException.
      // Whitespace-only ids such as " " are accepted.
      if (StringUtils.isEmpty(resourceId)) {
         throw new NullPointerException("resourceId");
      }
      if (bindingClass == null) {
         throw new NullPointerException("structType");
      }
      this.resourceId = resourceId;
      this.bindingClass = bindingClass;
   }

   /**
    * Gets the resource Id
    * @return resourceId
    */
   public String getResourceId() {
      return resourceId;
   }

   /**
    * Gets the binding class
    * @return binding class
    */
   public Class<? extends Structure> getBindingClass() {
      return bindingClass;
   }

   @Override
   public String toString() {
      return String.format("%s: { resourceId: %s, bindingClass: %s }", this
               .getClass().getSimpleName(), resourceId, bindingClass.getName());
   }

   @Override
   public int hashCode() {
      int result = 1;
      // Both fields are non-null after construction, so no null guard is needed. Refs are used as
      // map keys in getObjectStatus, so this must stay consistent with equals.
      result = 31 * result + resourceId.hashCode();
      result = 31 * result + bindingClass.hashCode();
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      // Also returns false for null. Because the test uses instanceof, a subclass instance with
      // the same fields compares equal.
      if (!(obj instanceof VmodlEntityRef)) {
         return false;
      }
      VmodlEntityRef other = (VmodlEntityRef) obj;
      if ((ObjectUtils.equals(this.resourceId, other.getResourceId()))
               && (ObjectUtils.equals(this.bindingClass, other.getBindingClass()))) {
         return true;
      }
      return false;
   }
}
