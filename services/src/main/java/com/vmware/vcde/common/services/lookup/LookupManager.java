package com.vmware.vcde.common.services.lookup;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

/**
 * <p>
 * This interface provides endpoints and service infos of registered services.</p>
 *
 */
public interface LookupManager {

   /**
    * Gets the SSO end point.
    * 
    * @return the SSO end point
    */
   ServiceRegistration.Endpoint getSsoEndPoint(boolean isAuthenticated);

   /**
    * Get the Inventory Service ServiceInfo instance
    * 
    * @return
    */
   ServiceRegistration.Info getInvSvcServiceInfo(boolean isAuthenticated);
   
   /**
    * Gets the inventory service end point.
    *
    * @return the inventory service end point
    */
   ServiceRegistration.Endpoint getInvSvcEndPoint(boolean isAuthenticated);

   /**
    * Find the Service endpoint for Authorization Service
    * 
    * @param isAuthenticated
    * @return
    */
   ServiceRegistration.Endpoint getAuthzServiceEndPoint(boolean isAuthenticated);

   /**
    * Return the registered end point for data service
    * @param isAuthenticated
    * @return {@link ServiceRegistration.Endpoint} connection Info for data service
    */
   ServiceRegistration.Endpoint getDataServiceEndPoint(boolean isAuthenticated);


   /**
    * Gets the licensing service end point.
    *
    * @param isAuthenticated
    *           true, if authenticated
    * @return the end point for accessing Licensing Service.
    */
   ServiceRegistration.Endpoint getLicenseSvcEndPoint(boolean isAuthenticated);

   /**
    * Gets the SPBM end point.
    *
    * @param spbmServiceInfo
    * @param isAuthenticated
    * @return
    */
   ServiceRegistration.Endpoint getSpbmEndPoint(ServiceRegistration.Info spbmServiceInfo, boolean isAuthenticated);
   /**
    * Gets the VMOMI SPBM service info
    * 
    * @return the VMOMI SPBM service info.
    */
   ServiceRegistration.Info getSpbmServiceInfo(boolean isAuthenticated);

   /**
    * Pairs with getVsmEndPoint, which takes the info returned here. getSpbmServiceInfo and
    * getSpbmEndPoint follow the same pattern.
    */
   ServiceRegistration.Info getVsmServiceInfo(boolean isAuthenticated);

   /**
    * Gets the VSM end point.
    *
    * @param isAuthenticated
    *           the isAuthenticated
    * @return the end point for accessing the VSM service
    */
   ServiceRegistration.Endpoint getVsmEndPoint(ServiceRegistration.Info vsmInfo, boolean isAuthenticated);

   /**
    * Get the SSO {@link ServiceRegistration.Info} Service Info
    * @return
    */
   ServiceRegistration.Info getSsoServiceInfo(boolean isAuthenticated);

   /**
    * helper method to create an un-authenticated sso client.
    * 
    * @return
    */
   PooledAutoCloseFactory.PooledAutoClose<SsoClient> getSsoClientUnauthenticated();

   /**
    * helper method to create an authenticated sso client.
    * 
    * @return
    */
   PooledAutoCloseFactory.PooledAutoClose<SsoClient> getSsoClientAuthenticated();


   ServiceRegistration.Endpoint getVcenterEndPoint(boolean isAuthenticated);

   /**
    * @param isAuthenticated
    * @return
    */
   ServiceRegistration.Endpoint getCsVapiEndPoint(boolean isAuthenticated);
   
   /**
    * Get VCDE service endpoint.
    * @param service
    * @param isAuthenticated
    * @return
    */
   ServiceRegistration.Endpoint getVcdeServiceEndPoint(Service service, boolean isAuthenticated);

   /**
    * @param service
    * @param endpointType to use
    * @param isAuthenticated
    * @return check CisEndPointType definition
    */
   ServiceRegistration.Endpoint getVcdeServiceEndPoint(Service service, String endpointType, boolean isAuthenticated);
   
   /**
    * Get all local VPXD services.
    * 
    * @param isAuthenticated
    * @param includeHiddenLinkMode
    * @return
    */
   ServiceRegistration.Info[] getVpxdServices(boolean isAuthenticated, boolean includeHiddenLinkMode);
   
   /**
    * Returns one registration, unlike getVpxdServices, which returns every local vpxd
    * registration. GlobalLookupManager calls getService only after isLinkedVc accepts the guid.
    */
   ServiceRegistration.Info getLocalVpxdService(boolean isAuthenticated);
   /**
    * Get all VDCS services
    * @param isAuth
    * @return
    */
   ServiceRegistration.Info[] getVdcsServices(boolean isAuth);

   URI getScaUri();

   /**
    * Get complete service name for VCDE services by providing small chars service name. e.g. "vdcs" is for VdcService
    */
   String getCmServiceName(Service service);
   
   /**
    * Check if the provided vcServerGuid is a linked vCenter Server added as a external VC
    * @param vcServerGuid
    */
   boolean isLinkedVc(String vcServerGuid);
   
   /**
    * Get all HVC services
    * @param isAuth
    * @param includeHiddenLinkMode
    * @return
    */
   ServiceRegistration.Info[] getHvcServices(boolean isAuth, boolean includeHiddenLinkMode);

  /**
    * Get the specified service from the VC server.
    *
    * @param vcServerGuid ServerGuid of VC
    * @param serviceType service type to calc service info for
    * @return
    */
   ServiceRegistration.Info getService(String vcServerGuid, ServiceRegistration.ServiceType serviceType);
}
