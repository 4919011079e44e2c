// Stand-in: data-service binding of the inventory service: the registration of a provider
// (product, provider id, kind, feed, polling, vAPI login settings, permission parent, value
// indexes).
package com.vmware.vim.binding.dataservice.provider;

import com.vmware.vim.binding.dataservice.QName;

import java.net.URI;
import java.util.List;

public interface ProviderConfiguration {

   /** Pull (the service reads the provider's Atom feed) or push (the provider posts). */
   enum ProviderKind {
      atom_sub, atom_post
   }

   String getProduct();

   void setProduct(String product);

   String getProviderUuid();

   String getProviderKind();

   URI getProviderFeed();

   void setProviderFeed(URI providerFeed);

   Long getPullPollingFrequencySecs();

   void setPullPollingFrequencySecs(Long pullPollingFrequencySecs);

   String getVapiLoginInterfaceIdentifier();

   String getVapiLoginMethodIdentifier();

   String getVapiSessionCookieName();

   URI getLoginURI();

   QName getPermissionParentProperty();

   /** @return the value-indexed properties of the provider's objects, or null */
   List<String> getValueIndexConfigurationList();
}
