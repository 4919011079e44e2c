/*
 * Maps one row of dirty_markers onto the model interface with plain getters and setters. The
 * identity column fills generationNumber on insert, and the DAO orders and pages markers by it.
 * Provider, resource, binding class, change type and timestamp are required columns; resource and
 * binding class hold up to 1024 characters and change type up to 32.
 */
package com.vmware.vcde.ispublishing.persist;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A dirty marker row; the database gives the generation number.
 */
@Entity
@Table(name = "dirty_markers")
public class DirtyMarkerEntity implements DirtyMarkerModel {

   /**
    * A Long rather than a long, so an unsaved entity has no number until the database assigns one.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "generation_number")
   private Long generationNumber;

   @Column(name = "provider_id", nullable = false)
   private String providerId;

   @Column(name = "resource_id", nullable = false, length = 1024)
   private String resourceId;

   @Column(name = "binding_class_name", nullable = false, length = 1024)
   private String bindingClassName;

   @Column(name = "change_type", nullable = false, length = 32)
   private String changeType;

   /**
    * Stored with both date and time; the DAO's retention delete and its latest-timestamp query
    * read this column.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "timestamp", nullable = false)
   private Date timestamp;

   /**
    * Owner is the only text column that may be null.
    */
   @Column(name = "owner")
   private String owner;

   /**
    * Being primitive, the flag starts false on a new entity, so the marker shows up in the DAO's
    * query of markers that need permission until the flag is set.
    */
   @Column(name = "permission_assigned", nullable = false)
   private boolean permissionAssigned;

   /**
    * A large-object column, which the DAO's getOpaqueData also reads on its own; the array is
    * stored and returned as given, with no copy.
    */
   @Lob
   @Column(name = "opaque_data")
   private byte[] opaqueData;

   @Override
   public Long getGenerationNumber() {
      return generationNumber;
   }

   @Override
   public void setGenerationNumber(Long generationNumber) {
      this.generationNumber = generationNumber;
   }

   @Override
   public String getProviderId() {
      return providerId;
   }

   @Override
   public void setProviderId(String providerId) {
      this.providerId = providerId;
   }

   @Override
   public String getResourceId() {
      return resourceId;
   }

   @Override
   public void setResourceId(String resourceId) {
      this.resourceId = resourceId;
   }

   @Override
   public String getBindingClassName() {
      return bindingClassName;
   }

   @Override
   public void setBindingClassName(String bindingClassName) {
      this.bindingClassName = bindingClassName;
   }

   @Override
   public String getChangeType() {
      return changeType;
   }

   @Override
   public void setChangeType(String changeType) {
      this.changeType = changeType;
   }

   @Override
   public Date getTimestamp() {
      return timestamp;
   }

   @Override
   public void setTimestamp(Date timestamp) {
      this.timestamp = timestamp;
   }

   @Override
   public String getOwner() {
      return owner;
   }

   @Override
   public void setOwner(String owner) {
      this.owner = owner;
   }

   @Override
   public boolean isPermissionAssigned() {
      return permissionAssigned;
   }

   @Override
   public void setPermissionAssigned(boolean permissionAssigned) {
      this.permissionAssigned = permissionAssigned;
   }

   @Override
   public byte[] getOpaqueData() {
      return opaqueData;
   }

   @Override
   public void setOpaqueData(byte[] opaqueData) {
      this.opaqueData = opaqueData;
   }

   @Override
   public String toString() {
      // Owner, the permission flag and the opaque data are left out of the text.
      return "DirtyMarker[" + generationNumber + ", " + providerId + ", " + resourceId + ", "
            + bindingClassName + ", " + changeType + ", " + timestamp + "]";
   }
}
