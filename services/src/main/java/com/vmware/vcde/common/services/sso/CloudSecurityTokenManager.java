/*
 * Obtains a SAML token that is valid on a remote vCenter, picked by its server guid, by exchanging
 * a caller's tokens through that vCenter's STS. getToken builds a new STS client on every call
 * through createSTSClient. That method looks up the SSO service registration for the guid and uses
 * the solution user's private key and certificate as holder-of-key credentials. It also reads
 * trusted certificates from the local trust store and fetches the remote issuer certificates
 * through an admin client, then wraps it all in a ClientHelperImpl. Nothing is cached between
 * calls; the three injected collaborators are the only shared state.
 */
package com.vmware.vcde.common.services.sso;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.common.services.cert.CertUtils;
import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.exceptions.ServiceNotFoundException;
import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.impl.ClientHelperImpl;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Cloud security token manager. This class is responsible for requesting SAML tokens on behalf of VC users so VCDE can make API calls against VCs in cloud.
 *
 */
@Service
public class CloudSecurityTokenManager {

   private static final Logger logger = LoggerHelper.getLogger(CloudSecurityTokenManager.class);

   private VSphereKeyStore vsphereKeyStore;
   private SolutionUserStore solutionUserStore;
   private CloudLookupManager cloudLookupManager;

   @Autowired
   public CloudSecurityTokenManager(VSphereKeyStore vsphereKeyStore,
         SolutionUserStore solutionUserStore, CloudLookupManager cloudLookupManager) {
      super();
      this.vsphereKeyStore = vsphereKeyStore;
      this.solutionUserStore = solutionUserStore;
      this.cloudLookupManager = cloudLookupManager;
   }

   /**
    * Passes both tokens to acquireTokenByExternalToken with DEFAULT_TOKEN_LIFETIME_SECS (7200 s,
    * two hours). Only the three STS exceptions are wrapped in TokenProviderException, with the
    * user token's subject name id and the guid in the message. Lookup and setup failures from
    * createSTSClient (LookupException, ServiceNotFoundException, IllegalStateException,
    * RuntimeException) reach the caller unchanged.
    */
   public SamlToken getToken(SamlToken userToken, SamlToken delegateToken, String vcServerGuid) {
      try {
         ClientHelper stsClient = createSTSClient(vcServerGuid);
         SamlToken cloudToken = stsClient.acquireTokenByExternalToken(userToken, delegateToken,
               SecurityTokenManager.DEFAULT_TOKEN_LIFETIME_SECS);
         logger.debug("Acquired token for user {0}, for cloud VC with server guid {1}",
               cloudToken.getSubjectNameId().getValue(),
               vcServerGuid);
         return cloudToken;
      } catch (CertificateValidationException | InvalidTokenException | TokenRequestRejectedException e) {
         throw new TokenProviderException(
               String.format(
                     "Error acquiring cloud token for user %s on vc with server guid %s.",
                     userToken.getSubjectNameId()
                     , vcServerGuid), e);
      }
   }

   /**
    * The order matters: getTrustedCerts fails fast on an uninitialized trust store before
    * getSigningCerts opens any connection with that same store. The STS endpoint URL is resolved
    * both here and inside getSigningCerts from the same registration, so both use the same
    * address.
    */
   private ClientHelper createSTSClient(String vcServerGuid) {
      ServiceRegistration.Info ssoServiceInfo = cloudLookupManager.getService(vcServerGuid,
            ServiceTypes.SSO);

      // Get the solution user's certificate and key that will be used to sign the request to the
      // STS.
      SecurityTokenServiceConfig.HolderOfKeyConfig solutionUserHokConfig = new SecurityTokenServiceConfig.HolderOfKeyConfig(
            solutionUserStore.getPrivateKey(), solutionUserStore.getCertificate(), null);

      // Create the trusted and signing cert lists.
      X509Certificate[] trustedCerts = getTrustedCerts(vsphereKeyStore.getTrustStore());
      X509Certificate[] signingCerts = getSigningCerts(ssoServiceInfo,
            vsphereKeyStore.getTrustStore());

      // Create the client
      URI ssoStsSvcUrl = getEndpointUrl(ssoServiceInfo,
            EndpointTypes.SSO_STS.getType());

      ClientHelper stsClientHelper = null;

      // URI.toURL rejects a URI that is not absolute or has no protocol handler; the latter case
      // is reported as a LookupException that names the bad URL.
      try {
         stsClientHelper = new ClientHelperImpl(ssoStsSvcUrl.toURL(), signingCerts, trustedCerts,
               solutionUserHokConfig);
      } catch (MalformedURLException e) {
         throw new LookupException(String.format("Invalid STS URL: %s", ssoStsSvcUrl), e);
      }
      logger.debug("Created STS client for cloud VC {0}", ssoStsSvcUrl);
      return stsClientHelper;
   }

   /**
    * A null trust store means the local store has not been loaded yet, so this throws
    * IllegalStateException instead of building a client with no trusted certificates. The list is
    * copied into an array of exactly its size.
    */
   private X509Certificate[] getTrustedCerts(KeyStore trustStore) {
      if (trustStore == null) {
         throw new IllegalStateException("VECS trust store not initialized yet!");
      }

      List<X509Certificate> trustedCertList = CertUtils.getTrustedCertsFromStore(trustStore);
      return trustedCertList.toArray(new X509Certificate[trustedCertList.size()]);
   }

   /**
    * Opens an SSO client against the registration's admin and STS endpoints, secured with the
    * local trust store, and asks the server configurator for its issuer certificates.
    * ClientHelperImpl then uses these to check the signatures on tokens the STS returns. Client or
    * URI errors become a RuntimeException that names the admin URL. The finally block disposes the
    * admin client whether or not the fetch succeeded.
    */
   private
         X509Certificate[] getSigningCerts(ServiceRegistration.Info ssoServiceInfo, KeyStore trustStore) {
      String ssoAdminSvcUrl = getEndpointUrl(ssoServiceInfo, EndpointTypes.SSO_ADMIN.getType())
            .toString();
      URI ssoStsSvcUrl = getEndpointUrl(ssoServiceInfo, EndpointTypes.SSO_STS.getType());

      AdminClient adminClient = null;
      X509Certificate[] signingCerts;
      try {
         SsoClient ssoClient = new SsoClient(ssoAdminSvcUrl, ssoStsSvcUrl.toString(), trustStore);
         adminClient = ssoClient.createAdminClient();

         List<X509Certificate> signingCertsList = adminClient.getServerConfigurator()
               .getIssuersCertificates();
         signingCerts = signingCertsList.toArray(new X509Certificate[0]);

      } catch (SsoClient.SsoClientException | URISyntaxException e) {
         throw new RuntimeException(
               String.format("Error creating the SSO client for %s", ssoAdminSvcUrl), e);
      } finally {
         if (adminClient != null) {
            adminClient.dispose();
         }
      }

      return signingCerts;
   }

   /**
    * Scans the endpoints in order, comparing type strings exactly, and returns the first match.
    * For example, a registration with an admin endpoint and an STS endpoint returns the STS URL
    * when asked for SSO_STS. If nothing matches, it throws ServiceNotFoundException, which names
    * the type and the service's default name.
    */
   private static URI getEndpointUrl(ServiceRegistration.Info ssoServiceInfo, String endpointType) {
      ServiceRegistration.Endpoint[] endpoints = ssoServiceInfo.getServiceEndpoints();
      for (ServiceRegistration.Endpoint endpoint : endpoints) {
         if (endpoint.getEndpointType().getType().equals(endpointType)) {
            return endpoint.getUrl();
         }
      }
      throw new ServiceNotFoundException(
            new StringBuilder().append("Service endpoint type ").append(endpointType)
                  .append(" not found for service ")
                  .append(ssoServiceInfo.getServiceNameDefault()).append(".").toString());
   }
}
