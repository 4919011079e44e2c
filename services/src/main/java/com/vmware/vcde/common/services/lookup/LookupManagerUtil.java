package com.vmware.vcde.common.services.lookup;

import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vim.binding.lookup.ServiceRegistration;

public class LookupManagerUtil {

   /**
    * @return serverGuid This is the uuid of the vC registered with the LS to be queried
    */
   public static String findService(ServiceRegistration.Info[] vpxdServiceInfos, String vcHostName) {
      // Every info must carry the instance name attribute; otherwise getServiceAttribute throws
      // instead of skipping that entry.
      for (ServiceRegistration.Info info : vpxdServiceInfos) {
         String vcenterInstanceName = getServiceAttribute(
               info, Constants.VC_INSTANCE_NAME_SERVICE_ATTRIBUTE_ID); // vc hostname
         // Host names compare case-insensitively, and the first match wins.
         if (vcenterInstanceName.equalsIgnoreCase(vcHostName)) {
            return info.getServiceId();
         }
      }
      return "";
   }

   /**
    * Returns the value of the named service attribute; throws if the attribute is missing.
    */
   private static String getServiceAttribute(ServiceRegistration.Info serviceInfo, String attributeName) {
      for (ServiceRegistration.Attribute serviceAttribute : serviceInfo.getServiceAttributes()) {
         // Attribute keys compare case-sensitively, and the first matching key wins.
         if (serviceAttribute.getKey().equals(attributeName)) {
            return serviceAttribute.getValue();
         }
      }
      throw new LookupException(String.format("Service registration info %s does not have ServiceAttribute: %s", serviceInfo.getServiceNameDefault(), attributeName));
   }
}
