// Stand-in: lookup client helpers: a vmomi client for the lookup service URL, stubs over it,
// and the service-type filter.
package com.vmware.vim.lookup.client;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.impl.ClientImpl;

import java.net.URI;
import java.net.URISyntaxException;

public final class LookupUtil {

   private LookupUtil() {
   }

   /** Same as createVmomiClient(uri, config, true). */
   public static Client createVmomiClient(URI lookupServiceUri, HttpClientConfiguration config)
         throws URISyntaxException {
      return createVmomiClient(lookupServiceUri, config, true);
   }

   /**
    * Creates the client; no connection is made until a stub is called.
    *
    * @param checkUri when true, the URI must be absolute, http or https, with a host
    * @throws URISyntaxException when checkUri is set and the URI is not such a URL
    */
   public static Client createVmomiClient(URI lookupServiceUri, HttpClientConfiguration config,
         boolean checkUri) throws URISyntaxException {
      if (lookupServiceUri == null) {
         throw new IllegalArgumentException("No lookup service URI");
      }
      if (checkUri) {
         String scheme = lookupServiceUri.getScheme();
         if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            throw new URISyntaxException(lookupServiceUri.toString(), "Not an http(s) URL");
         }
         if (lookupServiceUri.getHost() == null) {
            throw new URISyntaxException(lookupServiceUri.toString(), "No host");
         }
      }
      return new ClientImpl(lookupServiceUri, config);
   }

   /** @return a stub of the interface bound to the managed object moId, calling over the client */
   public static <T> T createStub(Client client, Class<T> type, String moId) {
      if (!(client instanceof ClientImpl)) {
         throw new IllegalArgumentException("Not a client of LookupUtil: " + client);
      }
      return ((ClientImpl) client).createStub(type, moId);
   }

   /** @return a filter matching the registrations of the service type */
   public static ServiceRegistration.Filter typeFilter(ServiceRegistration.ServiceType serviceType) {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(serviceType);
      return filter;
   }
}
