package com.vmware.vcde.common.services.lookup;

import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.lookup.impl.LookupManagerImpl;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * Looks up services on local or cloud vCenter Servers.
 *
 */
@org.springframework.stereotype.Service
public class GlobalLookupManager {

   private static final Logger logger = LoggerHelper.getLogger(GlobalLookupManager.class);

   private LookupManager lookupManager;

   private CloudLookupManager cloudLookupManager;

   public GlobalLookupManager(LookupManager lookupManager, CloudLookupManager cloudLookupManager) {
      this.lookupManager = lookupManager;
      this.cloudLookupManager = cloudLookupManager;
   }

   /**
    * Valid endpoint types: see {@link CisEndPointType}
    * @param vcServerGuid
    * @param endpointType
    * @return
    */
   public ServiceRegistration.Endpoint getClsServiceEndpoint(String vcServerGuid, String endpointType) {
      // Resolves through the local manager first, then the cloud one. Throws LookupException if
      // neither knows the guid.
      ServiceRegistration.Info info = getService(vcServerGuid, Constants.CLS_SERVICE_TYPE);
      return LookupManagerImpl.getServiceEndpoint(info, endpointType);
   }

   public int getVcHttpsPort(String vcServerGuid) {
      ServiceRegistration.Info info = getService(vcServerGuid, Constants.CLS_SERVICE_TYPE);
      // The port comes from the URL of the CLS vapi endpoint, e.g. 443 when that URL names it. It
      // is -1 when the URL has no explicit port.
      ServiceRegistration.Endpoint endpoint = LookupManagerImpl.getServiceEndpoint(info, CisEndPointType.CLS.getType());
      return endpoint.getUrl().getPort();
   }

   /**
    * @param vcHostName vcenter hostname
    * @return vcServerGuid
    * This will also be the serverGuid of VcVMOMIClient of the linked vC (local or cloud).
    */
   public String getVcServerGuid(String vcHostName, Long vcHttpsPort, SamlToken actAsToken) {
      // 1st, we try to find if the vc is a local one
      ServiceRegistration.Info[] serviceInfos = lookupManager.getVpxdServices(false, false);
      // Local registrations are tried first, unauthenticated and without hidden link mode. The
      // cloud lookup runs only when nothing matches, and it also caches the guid and checks the
      // token.
      String remoteVcServerGuid = LookupManagerUtil.findService(serviceInfos, vcHostName);

      // 2nd, if not, we try cloud vcs
      if(remoteVcServerGuid.isEmpty()) {
         remoteVcServerGuid = cloudLookupManager.getVcServerGuid(vcHostName, vcHttpsPort, actAsToken);
      }

      logger.debug("VC {0} has server guid {1}.", vcHostName, remoteVcServerGuid);
      return remoteVcServerGuid;
   }

   /**
    * Get the service info (local or cloud).
    * @param vcServerGuid
    * @param serviceType
    * @return the service info (local or cloud).
    */
   private ServiceRegistration.Info getService(String vcServerGuid, ServiceRegistration.ServiceType serviceType) {
      // When both managers know a guid, the local registration wins.
      if (lookupManager.isLinkedVc(vcServerGuid)) {
         return lookupManager.getService(vcServerGuid, serviceType);
      } else if (cloudLookupManager.isLinkedVc(vcServerGuid)) {
         return cloudLookupManager.getService(vcServerGuid, serviceType);
      } else {
         throw new LookupException(String.format("Could not find service %s on vCenter Server with server guid: %s ", serviceType.getType(), vcServerGuid));
      }
   }

}
