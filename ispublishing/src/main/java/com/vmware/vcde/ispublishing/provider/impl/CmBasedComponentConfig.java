/*
 * Supplies a component's session cookie name, login method id and service URI, resolving the URI
 * through the LookupManager on every call. The service name must be set first, because the setter
 * derives the cookie name from it and getPrimaryUri parses it with Service.fromString. getVapiUri
 * returns the same URI as getPrimaryUri.
 */
package com.vmware.vcde.ispublishing.provider.impl;

import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.lookup.Service;
import com.vmware.vcde.ispublishing.provider.ComponentConfig;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Component configuration resolved through the Lookup Service.
 *
 */
public class CmBasedComponentConfig implements ComponentConfig {

   private static final String SESSION_COOKIE_PREFIX = "session_token_";

   @Autowired
   private LookupManager lookupManager;

   private String service;
   private ApiInterface sessionManagerProvider;
   private String loginMethodName;
   private String cookieName;

   @Required
   public void setService(String service) {
      this.service = service;
      // The cookie name is fixed when the service is set, so service "abc" gives
      // "session_token_abc".
      this.cookieName = SESSION_COOKIE_PREFIX + service;
   }

   public String getService() {
      return service;
   }

   @Required
   public void setSessionManagerProvider(ApiInterface sessionManagerProvider) {
      this.sessionManagerProvider = sessionManagerProvider;
   }

   @Required
   public void setLoginMethodName(String loginMethodName) {
      this.loginMethodName = loginMethodName;
   }

   @Override
   public URI getPrimaryUri() {
      // Retrieves the Inventory Service endpoint from Lookup Service.
      ServiceRegistration.Endpoint isEndpoint = lookupManager.getInvSvcEndPoint(true);
      // When the Inventory Service endpoint host is exactly "localhost", the component's own
      // endpoint is requested as a local URI; any other host requests the non-local one.
      boolean useLocalUri = isEndpoint.getUrl().getHost().equals("localhost");

      // Retrieves the URI of the configured service, local if Inventory Service is local.
      ServiceRegistration.Endpoint endpoint = lookupManager.getVcdeServiceEndPoint(Service.fromString(service), useLocalUri);
      return URI.create(endpoint.getUrl().toString());
   }

   @Override
   public String getSessionManagerInterfaceId() {
      // Returns null when no provider was injected.
      return (sessionManagerProvider != null
      ? sessionManagerProvider.getIdentifier().getName()
      : null);
   }

   @Override
   public String getLoginMethodId() {
      if (sessionManagerProvider != null) {
         for (MethodIdentifier id : sessionManagerProvider.getDefinition().getMethodIdentifiers()) {
            String methodName = id.getName();
            // A substring match, so the first method whose name contains loginMethodName, in the
            // definition's iteration order, is returned; null is returned when there is no
            // provider or no match.
            if (methodName.contains(loginMethodName)) {
               return methodName;
            }
         }
      }
      return null;
   }

   @Override
   public URI getVapiUri() {
      return getPrimaryUri();
   }

   @Override
   public String getSessionCookieName() {
      return cookieName;
   }
}
