package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Interface used to mark back 3rd party modifications.
 * </p>
 */
public interface ChangeManager {

   /**
    * toString yields the lowercase value ("create", "delete", "edit") rather than the constant
    * name. Anything that serializes through toString depends on these strings.
    */
   enum ChangeType {

      CREATE("create"), DELETE("delete"), EDIT("edit");

      private final String value;

      private ChangeType(String value) {
         this.value = value;
      }

      @Override
      public String toString() {
         return value;
      }
   }

   /**
    * <p>
    * Class representing which VmodlEntityRef was modified by user. It has
    * VmodlId and the user defined opaque data. In Quickspecs notifications the
    * producer stores the value of this opaque byte array into the
    * changeDescription opaque field, which is represented as "opaque-data" in
    * the json schema.
    * </p>
    */
   final public class DirtyMarker<T extends Structure> {

      private Class<T> bindingClass;
      private String componentId;
      private String resourceId;
      private byte[] opaqueData;
      /**
       * A new marker starts with permissionAssigned false and changeType null. Nothing in this
       * class sets either one except the setters.
       */
      private boolean permissionAssigned = false;
      private ChangeType changeType;

      /**
       * bindingClass is required. componentId and resourceId must be non-blank, so a
       * whitespace-only value such as "  " is rejected. opaqueData may be null.
       */
      public DirtyMarker(Class<T> bindingClass, String componentId,
               String resourceId, byte[] opaqueData) {
         if (bindingClass == null) {
            throw new NullPointerException("bindingClass");
         }
         if (StringUtils.isBlank(componentId)) {
            throw new IllegalArgumentException("'componentId' cannot be "
                     + "null nor blank");
         }
         if (StringUtils.isBlank(resourceId)) {
            throw new IllegalArgumentException("'resourceId' cannot be "
                     + "null nor blank");
         }
         this.bindingClass = bindingClass;
         this.componentId = componentId;
         this.resourceId = resourceId;
         // The array reference is stored as passed, without a copy. Later changes by the caller
         // show through getOpaqueData.
         this.opaqueData = opaqueData;
      }

      public Class<T> getBindingClass() {
         return bindingClass;
      }

      public String getComponentId() {
         return componentId;
      }

      public String getResourceId() {
         return resourceId;
      }

      /**
       * Returns the stored array itself, so writes into it change this marker's opaque data.
       */
      public byte[] getOpaqueData() {
         return opaqueData;
      }

      public boolean isPermissionAssigned() {
         return permissionAssigned;
      }

      public void setPermissionAssigned(boolean permissionAssigned) {
         this.permissionAssigned = permissionAssigned;
      }

      public ChangeType getChangeType() {
         return changeType;
      }

      /**
       * No check ties the change type to the mark method that receives the marker. Callers set it
       * explicitly.
       */
      public void setChangeType(ChangeType changeType) {
         this.changeType = changeType;
      }
   }

   /**
    * Marks resource as created.
    *
    * @param bindingClass
    *           the binding class of the entity of the resource (can be
    *           <code>null</code> if not known)
    * @param componentId of the resource
    * @param resourceId of the resource
    */
   <T extends Structure> void markAsCreated(Class<T> bindingClass, String componentId,
            String resourceId);

   /**
    * Marks resource as created.
    *
    * @param bindingClass
    *           the binding class of the entity of the resource (can be
    *           <code>null</code> if not known)
    * @param componentId of the resource
    * @param resourceId of the resource
    * @param opaqueData optional opaque data
    */
   <T extends Structure> void markAsCreated(Class<T> bindingClass, String componentId,
            String resourceId, byte[] opaqueData);

   /**
    * Marks resources as created.
    *
    * @param dirtyMarkers
    *           the resources to be marked
    */
   <T extends Structure> void markAsCreated(Collection<DirtyMarker<T>> dirtyMarkers);

   /**
    * Mark resource as modified.
    *
    * @param bindingClass
    *           the binding class of the entity of the resource (can be
    *           <code>null</code> if not known)
    * @param componentId of the resource
    * @param resourceId of the resource
    */
   <T extends Structure> void markAsModified(Class<T> bindingClass, String componentId,
            String resourceId);

   /**
    * Mark resource as modified.
    *
    * @param bindingClass
    *           the binding class of the entity of the resource (can be
    *           <code>null</code> if not known)
    * @param componentId of the resource
    * @param resourceId of the resource
    * @param opaqueData optional opaque data
    */
   <T extends Structure> void markAsModified(Class<T> bindingClass, String componentId,
            String resourceId, byte[] opaqueData);

   /**
    * Marks resources as modified.
    *
    * @param dirtyMarkers
    *           the resources to be marked
    */
   <T extends Structure> void markAsModified(Collection<DirtyMarker<T>> dirtyMarkers);

   /**
    * Mark resource as deleted.
    *
    * @param bindingClass
    *           the binding class of the entity of the resource (can be
    *           <code>null</code> if not known)
    * @param componentId of the resource
    * @param resourceId of the resource
    */
   <T extends Structure> void markAsDeleted(Class<T> bindingClass, String componentId,
            String resourceId);

   /**
    * Mark resource as deleted.
    *
    * @param bindingClass
    *           the binding class of the entity of the resource (can be
    *           <code>null</code> if not known)
    * @param componentId of the resource
    * @param resourceId of the resource
    * @param opaqueData optional opaque data
    */
   <T extends Structure> void markAsDeleted(Class<T> bindingClass, String componentId,
            String resourceId, byte[] opaqueData);

   /**
    * Marks resources as deleted.
    *
    * @param dirtyMarkers
    *           the resources to be marked
    */
   <T extends Structure> void markAsDeleted(Collection<DirtyMarker<T>> dirtyMarkers);

}
