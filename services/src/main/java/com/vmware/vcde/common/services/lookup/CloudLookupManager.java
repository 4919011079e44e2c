package com.vmware.vcde.common.services.lookup;

import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vcde.common.services.ssl.HttpConfigurationUtil;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.CloudSecurityTokenManager;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Looks up services on cloud vCenter Servers through their own lookup service.
 *
 */
@org.springframework.stereotype.Service
public class CloudLookupManager {

   /**
    * The scheme "https", the host, the port and this path form the lookup service URI. With no
    * port given, the port is 443.
    */
   private static final String LOOKUP_SERVICE_PATH = "/lookupservice/sdk";

   private VSphereKeyStore vsphereKeyStore;

   private ConnectionConfiguration connectionConfiguration;

   /**
    * Map<VcId, LS_URL> {@link Map.Entry}
    */
   private Map<String, URI> serverGuidToLSUrlMap = new HashMap<>();

   /**
    * One lookup client per lookup service URI, kept for the later calls to that URI.
    */
   private final Map<URI, ServiceRegistration> lookupServiceClients = new ConcurrentHashMap<>();
   
   @Autowired
   private CloudSecurityTokenManager cloudSecurityTokenManager;

   /**
    * Constructor
    *
    * @param vsphereKeyStore
    * @param connectionConfiguration
    */
   @Autowired
   public CloudLookupManager(VSphereKeyStore vsphereKeyStore, ConnectionConfiguration connectionConfiguration) {
      this.vsphereKeyStore = vsphereKeyStore;
      this.connectionConfiguration = connectionConfiguration;
   }

   /**
    * @param vcHostName
    * @param vcHttpsPort - https port of the vCenter; 443 if null
    * @return serverGuid This is the uuid of the remote vC registered with its lookup service.
    * This will also be the serverGuid of VcVMOMIClient of the remote vC.
    */
   public String getVcServerGuid(String vcHostName, Long vcHttpsPort, SamlToken actAsToken) {
      URI lookupServiceURI = constructLookupServiceUrl(vcHostName, vcHttpsPort);
      ServiceRegistration lookupServiceClient =
            lookupServiceClients.computeIfAbsent(lookupServiceURI, this::createLookupServiceClient);

      // Lists every vCenter Server registration on the remote lookup service, with no node
      // restriction.
      ServiceRegistration.Info[] serviceInfos = getAllServices(lookupServiceClient,
            Constants.VPXD_SERVICE_TYPE, null);
      // Matches the instance name attribute case-insensitively against the host name. An empty
      // result means no registration matched.
      String remoteVcServerGuid = LookupManagerUtil.findService(serviceInfos, vcHostName); // uuid of vC registered with remote LS
      if (remoteVcServerGuid.isEmpty()) {
         throw new LookupException(String.format("Cannot find vc server guid. Hostname %s is invalid.", vcHostName));
      }
      // The guid is cached before the token check and removed again if the check fails. Only guids
      // that pass stay in the map read by isLinkedVc and getService.
      serverGuidToLSUrlMap.put(remoteVcServerGuid, lookupServiceURI);

      // Only a TokenProviderException from the token exchange counts as not linked. Other
      // exceptions propagate and leave the guid cached.
      if (!checkIfHybridLinkedVc(remoteVcServerGuid, actAsToken)) {
         serverGuidToLSUrlMap.remove(remoteVcServerGuid);
         throw new LookupException(String.format("Unable to get valid token on the remote vCenter Server."
               + " vCenter Server %s with serverGuid %s is not linked to this vCenter Server.", vcHostName, remoteVcServerGuid));
      }

      return remoteVcServerGuid;
   }
   
   /**
    * Check if the provided vcServerGuid is a linked vCenter Server added as a external VC
    * @param vcServerGuid
    * @return
    */
   public boolean isLinkedVc(String vcServerGuid) {
      // Null or empty guids are never treated as linked.
      if (StringUtils.isEmpty(vcServerGuid)) {
         return false;
      }
      return serverGuidToLSUrlMap.containsKey(vcServerGuid);
   }

   /**
    * Get the specified service from the VC server.
    *
    * @param vcServerGuid ServerGuid of VC
    * @param serviceType service type to calc service info for
    * @return Service Info for the specified service type on the VC
    *
    */
   public ServiceRegistration.Info getService(String vcServerGuid, ServiceRegistration.ServiceType serviceType) {

      // Throws LookupException unless getVcServerGuid or cacheCloudVcInfo cached this guid. The
      // lookup client of its lookup service URI is built on the first call and then reused.
      ServiceRegistration lookupServiceClient = getLookupServiceClient(vcServerGuid);

      ServiceRegistration.Info[] serviceInfos = getAllServices(lookupServiceClient,
            Constants.VPXD_SERVICE_TYPE, null);

      // The vpxd entry for this guid supplies the node id, which restricts the second query to
      // services on that vCenter's node.
      ServiceRegistration.Info vpxdServiceInfo = getVpxdService(serviceInfos, vcServerGuid);
      if (vpxdServiceInfo == null) {
         throw new LookupException("No vpxd service found on vCenter with serverGuid: " + vcServerGuid);
      }

      String serviceNodeId = vpxdServiceInfo.getNodeId();
      serviceInfos = getAllServices(lookupServiceClient, serviceType, serviceNodeId);

      if (serviceInfos.length == 0) {
         throw new LookupException(String
               .format("No service of type %s found on vCenter with serverGuid: %s", serviceType, vcServerGuid));
      }
      // Only a single instance of the service type is expected on the node
      if (serviceInfos.length > 1) {
         throw new LookupException(String
               .format("Found multiple services of type %s on a single vCenter", serviceType));
      }

      return serviceInfos[0];
   }

   /**
    * Check if the actAsToken obtained from clgw vCenter Server is valid on a remote
    * vCenter Server.
    * vCDE server will try to send the actAsToken obtained from clgw vCenter Server to
    * the remote vCenter Server for exchanging the solution Token for vCD Solution user.
    *
    * @param remoteVcServerGuid Remote vCenter Server serverGuid
    * @param actAsToken SamlToken obtained from clgw vCenter Server
    * @return true if actAsToken obtained from clgw vc is valid for the remote vc
    * false otherwise
    */
   private boolean checkIfHybridLinkedVc(String remoteVcServerGuid, SamlToken actAsToken) {
      try {
         // The act-as token is passed as both arguments. The returned token is discarded; only
         // success versus TokenProviderException matters.
         cloudSecurityTokenManager.getToken(actAsToken, actAsToken, remoteVcServerGuid);
         return true;
      } catch (TokenProviderException tpe) {
         return false;
      }
   }

   /**
    * Construct Lookup Service Url
    * @param hostname Hostname from where lookup service needs to be obtained
    * @param vcHttpsPort https port; 443 if null
    * @return {@link URI} Lookup service URI
    */
   private URI constructLookupServiceUrl(String hostname, Long vcHttpsPort) {
      // A null port falls back to 443. The Long is narrowed to int for the URI.
      final int httpsPort = vcHttpsPort != null ? vcHttpsPort.intValue() : 443;
      URI lookupServiceURI = null;
      try {
         // A host name the URI parser rejects raises URISyntaxException, which is rethrown as
         // LookupException.
         lookupServiceURI =
               new URI("https", null, hostname, httpsPort,
                     LOOKUP_SERVICE_PATH, null, null);
      } catch (URISyntaxException e) {
         throw new LookupException("Error creating lookup service URL.", e);
      }
      return lookupServiceURI;
   }

   /**
    * Create VmomiClient for LookupService
    * @param lookupServiceUri URI of the LookupService
    * @return {@link ServiceRegistration} stub which is used to make calls to Lookup Service
    */
   private ServiceRegistration createLookupServiceClient(URI lookupServiceUri) {
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory
            .newInstance();
      // Uses the cached local HTTP configuration built from the vSphere key store and the
      // connection configuration.
      clientConfig.setHttpConfiguration(HttpConfigurationUtil
            .getCachedLocalHttpConfiguration(vsphereKeyStore, connectionConfiguration));
      Client client;
      try {
         client = LookupUtil
               .createVmomiClient(lookupServiceUri, clientConfig, true);
      } catch (URISyntaxException e) {
         throw new LookupException("Error creating lookup service client.", e);
      }

      // The stub is bound to the ServiceRegistration managed object id.
      return LookupUtil.createStub(client,
            ServiceRegistration.class, Constants.SERVICE_REGISTRATION_MO_ID);
   }


   private ServiceRegistration getLookupServiceClient(String serverGuid) {
      URI lookupServiceUrl = this.serverGuidToLSUrlMap.get(serverGuid);
      if (lookupServiceUrl == null) {
         throw new LookupException(String.format("Error retrieving lookup service url from server guid %s.", serverGuid));
      }
      return lookupServiceClients.computeIfAbsent(lookupServiceUrl, this::createLookupServiceClient);
   }

   /**
    * Get all service information of specific service type.
    *
    * @param ls
    *           lookup service
    * @param serviceType
    *           the service type
    * @param nodeId
    *           node to restrict the lookup to; ignored if empty
    * @return array of Info objects matching given service type
    */
   private ServiceRegistration.Info[] getAllServices(ServiceRegistration ls, ServiceRegistration.ServiceType serviceType,
         String nodeId) {
      try {
         // A null or empty nodeId leaves the filter on service type alone.
         final ServiceRegistration.Filter f = LookupUtil.typeFilter(serviceType);
         if (StringUtils.isNotEmpty(nodeId)) {
            f.setNodeId(nodeId);
         }
         return ls.list(f);
      } catch (InvalidArgument | SecurityError e) {
         throw new LookupException(String.format(
               "Error during cloud gateway lookup for service type %s, at node %s.",
               serviceType, nodeId), e);
      } catch (SslException e) {
         throw new LookupException("SSL error during cloud gateway lookup.", e);
      } catch (ConnectionException e) {
         throw new LookupException("Connection error during cloud gateway lookup.", e);
      }
   }

   private ServiceRegistration.Info getVpxdService(ServiceRegistration.Info[] serviceInfos, String serverGuid) {
      // Returns the first VPXD service whose service id matches the server guid.
      for (ServiceRegistration.Info info : serviceInfos) {
         // Compared case-insensitively. A null service id simply does not match.
         if (serverGuid.equalsIgnoreCase(info.getServiceId())) {
            return info;
         }
      }
      return null;
   }

   /**
    * Only useful when you have all the information about the cloud vCenter to fill out.
    * @param serverGuid cloud vCenter server guid
    * @param hostname cloud vCenter hostname
    * @param httpsPort cloud vCenter port
    */
   public void cacheCloudVcInfo(String serverGuid, String hostname, Long httpsPort) {
      // Both values must be non-null, and a null port means 443. This overwrites any cached entry
      // for the guid without the token check done by getVcServerGuid.
      Objects.requireNonNull(serverGuid);
      Objects.requireNonNull(hostname);
      URI lsUrl = constructLookupServiceUrl(hostname, httpsPort);
      serverGuidToLSUrlMap.put(serverGuid, lsUrl);
   }
}
