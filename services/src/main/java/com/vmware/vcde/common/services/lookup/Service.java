/*
 * Lists the VCDE services, each tied to a short lowercase name that toString returns and
 * fromString turns back into the constant.
 */
package com.vmware.vcde.common.services.lookup;

import org.apache.commons.lang.StringUtils;

public enum Service {
   VdcService("vdcs"),
   ContentLibraryService("cls"),
   TransferService("ts"),
   IsoService("iso"); 
   
   private final String serviceName;
   
   private Service(String serviceName) {
      this.serviceName = serviceName;
   }
   
   //Return the service name provided while creating this object, and not the enum name.
   @Override
   public String toString() {
      return this.serviceName;
   }

   /**
    * Matching ignores case, so "VDCS" yields VdcService; null, blank or unknown names return null.
    */
   public static Service fromString(String serviceName) {
      if (StringUtils.isNotBlank(serviceName)) {
         for (Service svc : Service.values()) {
            if (serviceName.equalsIgnoreCase(svc.serviceName)) {
               return svc;
            }
         }
      }
      return null;
   }
}
