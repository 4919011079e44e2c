/*
 * Resolves service registrations and endpoints from a lookup service, and hands out pooled SSO
 * clients. Each public getter picks a service type and an endpoint type, then calls
 * getServiceEndPointInt, which can limit the search to this cell's node id from configuration.
 * getServiceEndpointInt borrows a VMOMI client from one of the injected pools, lists the matching
 * registrations with a filter, and retries transport failures. The static getServiceEndpoint then
 * scans the returned registrations for the first endpoint whose type and protocol, or localhost
 * rule, match. All factories and the name mapping come in through setters and must be set before
 * any lookup runs.
 */
package com.vmware.vcde.common.services.lookup.impl;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.common.services.exceptions.EndPointNotFoundException;
import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.exceptions.ServiceNotFoundException;
import com.vmware.vcde.common.services.lookup.CisEndPointType;
import com.vmware.vcde.common.services.lookup.Constants;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.lookup.Service;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.PooledAutoCloseFactory.PooledAutoClose;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Lookups are made against the live registry on every call, so each getter costs at least one
 * remote list call.
 */
public class LookupManagerImpl implements LookupManager {

   @Autowired
   private ConfigurationService configurationService;

   /**
    * Format string whose %s is filled with the CM service name; a name of "x" gives the endpoint
    * type "com.vmware.cis.x.vapi.https".
    */
   private static final String VDCE_VAPI_ENDPOINT_TYPE =
         "com.vmware.cis.%s.vapi.https";
   private static final String CIS_PRODUCT_ID = "com.vmware.cis";
   private static final String VPXD_PRODUCT_TYPE_ID = "vcenterserver";
   private static final String CS_VAPI_PRODUCT_TYPE_ID = "cs.vapi";
   private static final String VDCS_PRODUCT_TYPE_ID = "cis.vdcs";
   private static final String SPBM_PRODUCT_ID = "com.vmware.vim.sms";
   private static final String SPBM_PRODUCT_TYPE_ID = "sms";
   private static final String VSM_PRODUCT_TYPE_ID = "cs.vsm";

   private static final Logger logger = LoggerHelper.getLogger(LookupManagerImpl.class.getName());
   /**
    * Only TransportProtocolException is retried. Attempts fail at counts 0, 1 and 2, with a 1000
    * ms sleep after each, so the LookupException comes after three attempts and about three
    * seconds of sleeping.
    */
   private static final int SERVICE_LOOKUP_RETRY_MAX_COUNT = 3;
   private static final int SERVICE_LOOKUP_RETRY_SLEEP_INTERVAL = 1000;  //1s

   /**
    * The local factory serves calls with useLocalUri set, the plain authenticated one serves the
    * rest, and the unauthenticated one serves SSO registration lookups only.
    */
   private PooledAutoCloseFactory<Client> cmLocalAuthenticatedFactory;
   private PooledAutoCloseFactory<Client> cmAuthenticatedFactory;
   private PooledAutoCloseFactory<Client> cmUnauthenticatedFactory;
   private PooledAutoCloseFactory<SsoClient> ssoAuthenticatedFactory;
   private PooledAutoCloseFactory<SsoClient> ssoUnauthenticatedFactory;

   private boolean useCache;

   /**
    * Keyed by Service.toString(); a service with no entry yields null, which then flows into the
    * service type and endpoint type strings.
    */
   private Map<String, String> serviceNameMapping;


   @Override
   public URI getScaUri() {
      try {
         // A malformed sca.url is wrapped in a RuntimeException; the assert only fires when
         // assertions are enabled.
         return new URI(this.configurationService.getString("sca.url"));
      } catch (URISyntaxException e) {
         assert(false); // This shouldn't happen
         throw new RuntimeException(e);
      }
   }

   @Override
   public ServiceRegistration.Endpoint getSsoEndPoint(boolean useLocalUri) {
      // SSO is looked up without a node filter and through the unauthenticated client factory.
      return getServiceEndPoint(ServiceTypes.SSO, CisEndPointType.SSO, useLocalUri, false);
   }

   @Override
   public ServiceRegistration.Info getInvSvcServiceInfo(boolean useLocalUri) {
      // Index 0 always exists here, because an empty or null lookup result is turned into
      // ServiceNotFoundException before returning.
      return (getServiceEndPointInt(ServiceTypes.IS, useLocalUri, true))[0];
   }

   @Override
   public ServiceRegistration.Endpoint getInvSvcEndPoint(boolean useLocalUri) {
      return getServiceEndPoint(ServiceTypes.IS, CisEndPointType.IS, useLocalUri, true);
   }

   @Override
   public ServiceRegistration.Endpoint getAuthzServiceEndPoint(boolean useLocalUri) {
      // Same registration type as the inventory service, but it selects the IS_VAPI endpoint type
      // from it.
      return getServiceEndPoint(ServiceTypes.IS, CisEndPointType.IS_VAPI, useLocalUri, true);
   }

   @Override
   public ServiceRegistration.Endpoint getDataServiceEndPoint(boolean useLocalUri) {
      return getServiceEndPoint(ServiceTypes.DS, CisEndPointType.DATA_SERVICE, useLocalUri, true);
   }

   @Override
   public ServiceRegistration.Endpoint getLicenseSvcEndPoint(boolean useLocalUri) {
      return getServiceEndPoint(ServiceTypes.LICENSE, CisEndPointType.LICENSING, useLocalUri, false);
   }

   @Override
   public ServiceRegistration.Endpoint getSpbmEndPoint(ServiceRegistration.Info serviceInfo, boolean useLocalUri) {
      // No lookup call is made; the caller's Info is scanned with the SPBM type plus its remote
      // and local protocol constraints.
      return this.getServiceEndpoint(new ServiceRegistration.Info[]{ serviceInfo }, CisEndPointType.SPBM.getType(),
            CisEndPointType.SPBM.getEndPointType().getProtocol(), CisEndPointType.SPBM.getLocalProtocol(),
            useLocalUri);
   }

   @Override
   public ServiceRegistration.Info  getSpbmServiceInfo(boolean useLocalUri) {
      ServiceType type = new ServiceType(SPBM_PRODUCT_ID, SPBM_PRODUCT_TYPE_ID);
      return (getServiceEndPointInt(type, useLocalUri, true))[0];
   }

   @Override
   public ServiceRegistration.Info getVsmServiceInfo(boolean useLocalUri) {
      ServiceType type = new ServiceType(CIS_PRODUCT_ID, VSM_PRODUCT_TYPE_ID);
      return (getServiceEndPointInt(type, useLocalUri, true))[0];
   }

   @Override
   public ServiceRegistration.Endpoint getVsmEndPoint(ServiceRegistration.Info serviceInfo, boolean useLocalUri) {
      return this.getServiceEndpoint(new ServiceRegistration.Info[]{ serviceInfo }, CisEndPointType.VSM.getType(),
            CisEndPointType.VSM.getEndPointType().getProtocol(), CisEndPointType.VSM.getLocalProtocol(),
            useLocalUri);
   }

   private ServiceRegistration.Endpoint getServiceEndPoint(ServiceRegistration.ServiceType serviceType,
         CisEndPointType cisEndpointType, boolean useLocalUri, boolean searchLocal) {
      // Null protocols mean that any protocol is accepted for a matching type, both for the
      // localhost rule and for the general rule.
      return getServiceEndPoint(serviceType, cisEndpointType.getType(), null, null, useLocalUri, searchLocal);
   }

   private ServiceRegistration.Endpoint getServiceEndPoint(ServiceRegistration.ServiceType serviceType,
         String endPointType, String endPointProtocol, String localEndPointProtocol,
         boolean useLocalUri, boolean searchLocal)  {
      ServiceRegistration.Info serviceInfos[] = getServiceEndPointInt(serviceType, useLocalUri, searchLocal);
      return getServiceEndpoint(
         serviceInfos, endPointType, endPointProtocol, localEndPointProtocol, useLocalUri);
   }


   /**
    * Scans the registrations in array order and returns the first endpoint that passes
    * validateServiceEndpointType. A registration with no endpoints throws at once, even if a later
    * registration could match. A registration without a match logs a warning, and the scan moves
    * on to the next one.
    */
   public static Endpoint getServiceEndpoint(
      ServiceRegistration.Info[] serviceInfos,
      String endpointType,
      String endpointProtocol,
      String localEndpointProtocol,
      boolean useLocalUri) {

      for (Info serviceInfo : serviceInfos) {
         if ( serviceInfo.getServiceEndpoints() == null || serviceInfo.getServiceEndpoints().length == 0) {
            throw new EndPointNotFoundException(endpointType);
         }
         ServiceRegistration.Endpoint[] endpoints = serviceInfo.getServiceEndpoints();
         if(logger.isTraceEnabled()) {
            logger.trace("LookupService returned {0} endpoints for {1} localUrl: {2}",
                  endpoints.length, endpointType, useLocalUri);
         }
         for (ServiceRegistration.Endpoint endpoint : endpoints) {
            if(logger.isTraceEnabled()) {
               logger.trace("ENDPOINT [{0}] {1}: {2}",
                     endpoint.getEndpointType().getProtocol(),
                     endpoint.getEndpointType().getType(),
                     endpoint.getUrl().toString());
            }
            if (validateServiceEndpointType(
               endpoint, endpointType, endpointProtocol, localEndpointProtocol, useLocalUri)) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Found desired EndPoint {0}: {1}",
                     endpoint.getEndpointType().getType(), endpoint.getUrl().toString());
               }
               return endpoint;
            }
         }
         logger.warn("Failed to find the endpoint type: {0}, protocol: {1}, local protocol: {2}, local: {3} "
                + "from service {4}", endpointType, endpointProtocol, localEndpointProtocol, useLocalUri,
                serviceInfo.toString());
      }
      // Reached when no registration held a matching endpoint, including when the array is empty.
      throw new EndPointNotFoundException(endpointType);
   }

   /**
    * Matches on type alone: both protocols are null and the localhost rule is off.
    */
   public static Endpoint getServiceEndpoint(ServiceRegistration.Info serviceInfo, String endpointType) {
      return getServiceEndpoint(new ServiceRegistration.Info[] { serviceInfo }, endpointType,
            null, null, false);
   }

   private static boolean validateServiceEndpointType(Endpoint endpoint,
           String endpointType,
           String endpointProtocol,
           String localEndpointProtocol,
           boolean useLocalUri) {
      ServiceRegistration.EndpointType serviceEndpointType = endpoint.getEndpointType();
      if (serviceEndpointType.getType().equals(endpointType)) {
         URI uri = endpoint.getUrl();
         if (useLocalUri &&
                 (localEndpointProtocol == null || localEndpointProtocol.equals(serviceEndpointType.getProtocol())) &&
                 uri.getHost().equals("localhost")) {
            return true;
         }
         if (endpointProtocol == null || endpointProtocol.equals(serviceEndpointType.getProtocol())) {
            return true;
         }
      }
      return false;
   }

   private PooledAutoCloseFactory<Client> getCmAuthenticatedFactory(boolean useLocalUri) {
      if ( useLocalUri )
         return cmLocalAuthenticatedFactory;
      else
         return cmAuthenticatedFactory;
   }

   private ServiceRegistration.Info[] getServiceEndPointInt(
         ServiceType serviceType,
         boolean useLocalUri,
         boolean searchLocal) throws ServiceNotFoundException {
      // nodeId stays empty unless searchLocal is set, and an empty id is never applied to the
      // filter, so all nodes are searched.
      String nodeId = "";
      if (searchLocal) {
         nodeId = configurationService.getString("cell.uuid");
      }
      return getServiceEndpointInt(serviceType, useLocalUri, nodeId);
   }


   private ServiceRegistration.Info[] getServiceEndpointInt(
      ServiceType serviceType,
      boolean useLocalUri,
      String nodeId) throws ServiceNotFoundException {

      final PooledAutoCloseFactory<Client> cmFactory;

      // The SSO registration is listed with the unauthenticated client; every other type uses the
      // authenticated pool chosen by useLocalUri.
      if (ServiceTypes.SSO.equals(serviceType)) {
         cmFactory = cmUnauthenticatedFactory;
      } else {
         cmFactory = getCmAuthenticatedFactory(useLocalUri);
      }

      int retryCount = 0;
      while (true) {
         // Checked at the top of the loop, so the limit is enforced only after the sleep that
         // follows a failed attempt.
         if (retryCount >= SERVICE_LOOKUP_RETRY_MAX_COUNT) {
            throw new LookupException(String.format("Failed after %d attempts of looking up service %s:%s",
              SERVICE_LOOKUP_RETRY_MAX_COUNT, serviceType.getProduct(), serviceType.getType()));
         }
         // try-with-resources hands the client back on every exit: a return, an exception or a
         // fall-through.
         try (PooledAutoCloseFactory.PooledAutoClose<Client> autoCloseable = cmFactory.getAutoCloseable()) {
            Client vmomiClient = autoCloseable.getClient();
            ServiceRegistration ls = LookupUtil.createStub(vmomiClient, ServiceRegistration.class, Constants.SERVICE_REGISTRATION_MO_ID);
            ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
            filter.setServiceType(serviceType);
            // Adds a node filter only for a non-empty id; otherwise registrations from every node
            // are returned.
            if (StringUtils.isNotEmpty(nodeId)) {
               filter.setNodeId(nodeId);
            }
            // A null or empty result is not retried; control leaves the try and reaches the
            // ServiceNotFoundException below.
            ServiceRegistration.Info[] result = ls.list(filter);
            if (result != null && result.length > 0) {
               return result;
            }
         }
         catch (TransportProtocolException e) {
            // Only transport-level failures reach this branch; every other failure is wrapped in a
            // LookupException and thrown without a retry.
            retryCount++;
            logger.warn(e,
              "Retry attempt #{0} when looking up service {1}:{2}",
              retryCount, serviceType.getProduct(), serviceType.getType());
            try {
               Thread.sleep(SERVICE_LOOKUP_RETRY_SLEEP_INTERVAL);
            } catch (InterruptedException eInterrupted) {
               // The interrupt flag is restored before throwing, so callers further up can still
               // see the interruption.
               Thread.currentThread().interrupt();
               throw new LookupException(
                 String.format("InterruptedException while looking up service %s:%s",
                   serviceType.getProduct(), serviceType.getType()), eInterrupted);
            }
            continue;
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LookupException(String.format("InterruptedException while looking up service %s:%s",
              serviceType.getProduct(), serviceType.getType()), e);
         } catch (ExecutionException e) {
            throw new LookupException(String.format("ExecutionException while looking up service %s:%s",
              serviceType.getProduct(), serviceType.getType()), e);
         } catch (NoSuchElementException e) {
            throw new LookupException(String.format("NoSuchElementException while looking up service %s:%s",
              serviceType.getProduct(), serviceType.getType()), e);
         } catch (IllegalStateException e) {
            throw new LookupException(String.format("IllegalStateException while looking up service %s:%s",
              serviceType.getProduct(), serviceType.getType()), e);
         } catch (NullPointerException e) {
            logger.error(e, "Caught NPE");
            throw new LookupException(String.format("NPE while looking up service %s:%s",
              serviceType.getProduct(), serviceType.getType()), e);
         } catch (Exception e) {
            throw new LookupException(String.format("Error while looking up service %s:%s",
              serviceType.getProduct(), serviceType.getType()), e);
         }
         // Not found this service: throw exception
         throw new ServiceNotFoundException(serviceType.getProduct() + ":" + serviceType.getType());
      }
   }


   @Override
   public ServiceRegistration.Info getSsoServiceInfo(boolean useLocalUri) {
      // Returns the first SSO registration found on any node.
      return (getServiceEndPointInt(ServiceTypes.SSO, useLocalUri, false))[0];
   }


   @Override
   public PooledAutoClose<SsoClient> getSsoClientUnauthenticated() {
      try {
         // The caller owns the returned handle and must close it so that the client goes back to
         // the pool; a failure to borrow is wrapped in LookupException.
         return ssoUnauthenticatedFactory.getAutoCloseable();
      } catch (Exception e) {
         throw new LookupException("Unable to get unauthenticated SSO client.", e);
      }
   }


   @Override
   public PooledAutoClose<SsoClient> getSsoClientAuthenticated() {
      try {
         return ssoAuthenticatedFactory.getAutoCloseable();
      } catch (Exception e) {
         throw new LookupException("Unable to get authenticated SSO client.", e);
      }
   }

   @Override
   public ServiceRegistration.Endpoint getVcenterEndPoint(boolean useLocalUri) {
      ServiceType serviceType = new ServiceType(CIS_PRODUCT_ID, VPXD_PRODUCT_TYPE_ID);
      String type = CisEndPointType.VCENTER.getEndPointType().getType();
      // vCenter endpoints are searched on this cell's node, and any protocol is accepted for the
      // endpoint type.
      return getServiceEndPoint(serviceType, type, null, null, useLocalUri, true);
   }

   @Override
   public ServiceRegistration.Endpoint getCsVapiEndPoint(boolean useLocalUri) {
      ServiceType serviceType =
            new ServiceType(CIS_PRODUCT_ID, CS_VAPI_PRODUCT_TYPE_ID);
      String type = CisEndPointType.CS_VAPI.getEndPointType().getType();
      // Unlike the vCenter lookup, this one enforces both the remote and the local protocol of
      // CS_VAPI.
      return getServiceEndPoint(serviceType, type,
            CisEndPointType.CS_VAPI.getEndPointType().getProtocol(),
            CisEndPointType.CS_VAPI.getLocalProtocol(), useLocalUri, true);
   }


   /**
    * These setters fill the fields that the lookup paths dereference, so each must be set before
    * the first call.
    */
   @Required
   public void setCmLocalAuthenticatedFactory(PooledAutoCloseFactory<Client> cmLocalAuthenticatedFactory) {
      this.cmLocalAuthenticatedFactory = cmLocalAuthenticatedFactory;
   }

   @Required
   public void setCmAuthenticatedFactory(PooledAutoCloseFactory<Client> cmAuthenticatedFactory) {
      this.cmAuthenticatedFactory = cmAuthenticatedFactory;
   }

   @Required
   public void setCmUnauthenticatedFactory(PooledAutoCloseFactory<Client> cmUnauthenticatedFactory) {
      this.cmUnauthenticatedFactory = cmUnauthenticatedFactory;
   }

   @Required
   public void setSsoAuthenticatedFactory(PooledAutoCloseFactory<SsoClient> ssoAuthenticatedFactory) {
      this.ssoAuthenticatedFactory = ssoAuthenticatedFactory;
   }

   @Required
   public void setSsoUnauthenticatedFactory(PooledAutoCloseFactory<SsoClient> ssoUnauthenticatedFactory) {
      this.ssoUnauthenticatedFactory = ssoUnauthenticatedFactory;
   }

   @Required
   public void setUseCache(boolean useCache) {
      this.useCache = useCache;
   }

   @Required
   public void setServiceNameMapping(Map<String, String> serviceNameMapping) {
      this.serviceNameMapping = serviceNameMapping;
   }

   @Override
   public ServiceRegistration.Endpoint getVcdeServiceEndPoint(Service service, boolean useLocalUri) {
      return getVcdeServiceEndPoint(service, VDCE_VAPI_ENDPOINT_TYPE, useLocalUri);
   }

   @Override
   public Endpoint getVcdeServiceEndPoint(Service service, String endPointType,
         boolean useLocalUri) {
      // The CM name is looked up twice. A Service mapped to "x" gives the service type
      // (com.vmware.cis, cis.x) and, with the default format, the endpoint type
      // com.vmware.cis.x.vapi.https, searched on the local node.
      ServiceType serviceType = new ServiceType(CIS_PRODUCT_ID, "cis." + getCmServiceName(service));
      return getServiceEndPoint(serviceType, String.format(endPointType,
            getCmServiceName(service)), null, null, useLocalUri, true);
   }

   @Override
   public Info[] getVpxdServices(boolean useLocalUri, boolean searchLocalCell) {
      ServiceType serviceType =
            new ServiceType(CIS_PRODUCT_ID, VPXD_PRODUCT_TYPE_ID);
      // searchLocalCell decides whether results are limited to this cell's node id.
      return getServiceEndPointInt(serviceType, useLocalUri, searchLocalCell);
   }

   @Override
   public Info getLocalVpxdService(boolean useLocalUri) {
      // First vpxd registration found on this cell's node.
      return this.getVpxdServices(useLocalUri, true)[0];
   }

   @Override
   public Info[] getVdcsServices(boolean useLocalUri) {
      ServiceType serviceType =
            new ServiceType(CIS_PRODUCT_ID, VDCS_PRODUCT_TYPE_ID);
      // Searched across every node, with no node filter applied.
      return getServiceEndPointInt(serviceType, useLocalUri, false);
   }

   @Override
   public String getCmServiceName(Service service) {
      return this.serviceNameMapping.get(service.toString());
   }

   @Override
   public boolean isLinkedVc(String vcServerGuid) {
      // Null and empty guids are both rejected before any lookup is made.
      if (StringUtils.isEmpty(vcServerGuid)) {
         throw new LookupException(String.format("Invalid vCenter Server guid %s", vcServerGuid));
      }
      // Searches all vpxd registrations on every node, comparing service ids without regard to
      // case. false is returned only when some exist but none match, since an empty result throws
      // ServiceNotFoundException.
      Info[] infos = this.getVpxdServices(false, false);
      for (Info info : infos) {
         if (vcServerGuid.equalsIgnoreCase(info.getServiceId())) {
            return true;
         }
      }
      return false;
   }


   @Override
   public Info[] getHvcServices(boolean useLocalServices, boolean searchLocalCell) {
      return getServiceEndPointInt(Constants.HVC_SERVICE_TYPE,
                 useLocalServices ,searchLocalCell);
   }

   @Override
   public ServiceRegistration.Info getService(String vcServerGuid, ServiceType serviceType) {
      if (StringUtils.isEmpty(vcServerGuid)) {
         throw new LookupException(String.format("Invalid vCenter Server guid %s", vcServerGuid));
      }

      // Two lookups follow: the guid is resolved to its node id through the vpxd registrations,
      // and serviceType is then listed on that node only.
      String nodeId = getNodeId(vcServerGuid);
      ServiceRegistration.Info[] serviceInfos = getServiceEndpointInt(serviceType, false, nodeId);

      // Zero results cannot get here, because getServiceEndpointInt throws on an empty list, so
      // index 0 below holds the single registration.
      if (serviceInfos.length > 1) {
         throw new LookupException(String.format("Found multiple services of type %s on a single vCenter", serviceType));
      }

      return serviceInfos[0];
   }

   private String getNodeId(String serverGuid) {
      // Uses the same case-insensitive service id match as isLinkedVc, but returns the node id of
      // the matched registration, or throws when none matches.
      Info[] infos = this.getVpxdServices(false, false);
      for (Info info : infos) {
         if (serverGuid.equalsIgnoreCase(info.getServiceId())) {
            return info.getNodeId();
         }
      }
      throw new LookupException("No vpxd service found on vCenter with serverGuid: "+ serverGuid);
   }


}
