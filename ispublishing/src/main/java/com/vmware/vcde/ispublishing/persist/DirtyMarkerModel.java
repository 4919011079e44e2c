/*
 * Describes one dirty-marker record as bean-style getter and setter pairs, which DirtyMarkerDao
 * reads and writes and DirtyMarkerMonitorImpl recognizes by type after Hibernate commits.
 */
package com.vmware.vcde.ispublishing.persist;

import java.util.Date;

/**
 * Interface representing a dirty marker used by {@link DirtyMarkerDao}.
 * 
 */
public interface DirtyMarkerModel {

   /**
    * The generation is a boxed Long, so an unsaved marker can hold null here; the DAO returns
    * markers in ascending order of this value.
    */
   public Long getGenerationNumber();

   public void setGenerationNumber(Long generationNumber);

   public String getProviderId();

   public void setProviderId(String providerId);

   public String getResourceId();

   public void setResourceId(String resourceId);

   public String getBindingClassName();

   public void setBindingClassName(String bindingClassName);

   public String getChangeType();

   public void setChangeType(String changeType);

   public Date getTimestamp();

   public void setTimestamp(Date timestamp);

   public String getOwner();

   public void setOwner(String owner);

   public boolean isPermissionAssigned();

   public void setPermissionAssigned(boolean permissionAssigned);

   /**
    * The same bytes can also be fetched by generation through DirtyMarkerDao.getOpaqueData.
    */
   public byte[] getOpaqueData();

   public void setOpaqueData(byte[] opaqueData);
}
