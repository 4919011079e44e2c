// Stand-in: data-service binding of the inventory service: the registration of a provider.
package com.vmware.vim.binding.impl.dataservice.provider;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;

import java.net.URI;
import java.util.List;

public class ProviderConfigurationImpl implements ProviderConfiguration {
   private String product;
   private String providerUuid;
   private String providerKind;
   private URI providerFeed;
   private Long pullPollingFrequencySecs;
   private String vapiLoginInterfaceIdentifier;
   private String vapiLoginMethodIdentifier;
   private String vapiSessionCookieName;
   private URI loginURI;
   private QName permissionParentProperty;
   private List<String> valueIndexConfigurationList;

   public ProviderConfigurationImpl() {
   }

   /** A copy of every field of the given configuration. */
   public ProviderConfigurationImpl(ProviderConfiguration other) {
      product = other.getProduct();
      providerUuid = other.getProviderUuid();
      providerKind = other.getProviderKind();
      providerFeed = other.getProviderFeed();
      pullPollingFrequencySecs = other.getPullPollingFrequencySecs();
      vapiLoginInterfaceIdentifier = other.getVapiLoginInterfaceIdentifier();
      vapiLoginMethodIdentifier = other.getVapiLoginMethodIdentifier();
      vapiSessionCookieName = other.getVapiSessionCookieName();
      loginURI = other.getLoginURI();
      permissionParentProperty = other.getPermissionParentProperty();
      valueIndexConfigurationList = other.getValueIndexConfigurationList();
   }

   @Override
   public String getProduct() {
      return product;
   }

   @Override
   public void setProduct(String product) {
      this.product = product;
   }

   @Override
   public String getProviderUuid() {
      return providerUuid;
   }

   public void setProviderUuid(String providerUuid) {
      this.providerUuid = providerUuid;
   }

   @Override
   public String getProviderKind() {
      return providerKind;
   }

   public void setProviderKind(String providerKind) {
      this.providerKind = providerKind;
   }

   @Override
   public URI getProviderFeed() {
      return providerFeed;
   }

   @Override
   public void setProviderFeed(URI providerFeed) {
      this.providerFeed = providerFeed;
   }

   @Override
   public Long getPullPollingFrequencySecs() {
      return pullPollingFrequencySecs;
   }

   @Override
   public void setPullPollingFrequencySecs(Long pullPollingFrequencySecs) {
      this.pullPollingFrequencySecs = pullPollingFrequencySecs;
   }

   @Override
   public String getVapiLoginInterfaceIdentifier() {
      return vapiLoginInterfaceIdentifier;
   }

   public void setVapiLoginInterfaceIdentifier(String vapiLoginInterfaceIdentifier) {
      this.vapiLoginInterfaceIdentifier = vapiLoginInterfaceIdentifier;
   }

   @Override
   public String getVapiLoginMethodIdentifier() {
      return vapiLoginMethodIdentifier;
   }

   public void setVapiLoginMethodIdentifier(String vapiLoginMethodIdentifier) {
      this.vapiLoginMethodIdentifier = vapiLoginMethodIdentifier;
   }

   @Override
   public String getVapiSessionCookieName() {
      return vapiSessionCookieName;
   }

   public void setVapiSessionCookieName(String vapiSessionCookieName) {
      this.vapiSessionCookieName = vapiSessionCookieName;
   }

   @Override
   public URI getLoginURI() {
      return loginURI;
   }

   public void setLoginURI(URI loginURI) {
      this.loginURI = loginURI;
   }

   @Override
   public QName getPermissionParentProperty() {
      return permissionParentProperty;
   }

   public void setPermissionParentProperty(QName permissionParentProperty) {
      this.permissionParentProperty = permissionParentProperty;
   }

   @Override
   public List<String> getValueIndexConfigurationList() {
      return valueIndexConfigurationList;
   }

   public void setValueIndexConfigurationList(List<String> valueIndexConfigurationList) {
      this.valueIndexConfigurationList = valueIndexConfigurationList;
   }

   @Override
   public String toString() {
      return "ProviderConfiguration{product=" + product + ", uuid=" + providerUuid + ", kind="
            + providerKind + ", feed=" + providerFeed + ", pollSecs=" + pullPollingFrequencySecs
            + ", loginInterface=" + vapiLoginInterfaceIdentifier + ", loginMethod="
            + vapiLoginMethodIdentifier + ", cookie=" + vapiSessionCookieName + ", loginUri="
            + loginURI + ", parent=" + permissionParentProperty + "}";
   }
}
