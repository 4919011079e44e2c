package com.vmware.vcde.ispublishing.provider;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Holds the provider settings and the settings of the pull provider components.
 */
public class ProviderConfigManager {
   
   private static final Logger logger = LoggerHelper.getLogger(ProviderConfigManager.class.getName());


   private static final String PRODUCT_NAME_PREFIX = "com.vmware.cis.";
   
   /**
    * For example, service name "foo" gives product name "com.vmware.cis.foo", and with cell uuid
    * "c1" the provider id is "urn:cis.foo:c1".
    */
   private static final String PROVIDER_ID_FORMAT = "urn:cis.%s:%s";
   
   /**
    * Default pull polling interval of 1 second, used when setPullPollingFrequencySecs is never
    * called.
    */
   private static final long DEFAULT_PULL_POLLING_FREQUENCE_SEC = 1;

   // Pull settings
   private long pullPollingFrequencySec = DEFAULT_PULL_POLLING_FREQUENCE_SEC;

   // Settings for any Provider.
   private String serviceName;
   private volatile String providerId;
   private volatile String productName;
   
   private static final String NAMESPACE_URI = "urn:vim25";

   // Settings for a component, for now we support one component type per provider instance.
   // With current implementation, settings will be applied for all components appear in the
   // list.
   private QName parentElement;
   
   @Autowired
   private ConfigurationService configurationService;

   private final Map<String, PullProviderComponentSettings> componentSettingsMap =
         new ConcurrentHashMap<String, PullProviderComponentSettings>();

   public void setPullPollingFrequencySecs(long pullPollingFrequencySec){
      this.pullPollingFrequencySec = pullPollingFrequencySec;
   }

   public long getPullPollingFrequencySecs(){
      return pullPollingFrequencySec;
   }
   
   @Required
   public void setServiceName(String serviceName){
      this.serviceName = serviceName;
      // productName is derived here, so it stays null until the service name is set.
      this.productName = PRODUCT_NAME_PREFIX + serviceName;
   }

   public String getProductName() {
      return productName;
   }

   /**
    * Gets the providerId for this provider, built from the service name and the {@code cell.uuid} configuration value.
    * 
    * @return String holding provider's id.
    * @throws IllegalStateException
    *            if the value for {@code cell.uuid} is blank
    */
   public String getProviderId() {
      // The id is built on first use and cached. Later changes to the service name or cell.uuid do
      // not change it.
      if (null == providerId) {
         // Verify the cell uuid is provided to frame the provider id.
         String cellId = configurationService.getString("cell.uuid");
         // Nothing is cached when this throws, so every call fails again until cell.uuid is set.
         if (StringUtils.isBlank(cellId)) {
            throw new IllegalStateException("No cell uuid");
         }
         this.providerId = String.format(PROVIDER_ID_FORMAT, serviceName, cellId);
      }
      return this.providerId;
   }

   public void addPullProviderComponent(PullProviderComponentSettings providerSettings) {
      // With assertions disabled, a null argument fails instead with NullPointerException on the
      // next line.
      assert (providerSettings != null);
      
      // The map holds a new settings object built from the caller's values, keyed by component id.
      // Adding the same id again replaces the earlier entry.
      PullProviderComponentSettings providerSettingsCopy = new PullProviderComponentSettings(
            providerSettings.getProductName(),
            providerSettings.getComponentId(),
            providerSettings.getRegisteredBindingClasses(),
            providerSettings.getBindingClassesNeedPermission(),
            providerSettings.getPublishingCallback()
            );
      providerSettingsCopy.setValueIndexConfigurationList(providerSettings.getValueIndexConfigurationList());
      
      componentSettingsMap.put(providerSettings.getComponentId(), providerSettingsCopy);
      logger.debug("Added component {0}:{1} with settings {2} to the provider config manager.",
            providerSettingsCopy.getProductName(), providerSettingsCopy.getComponentId(),
            providerSettingsCopy);
   }

   public void removeProviderComponent(String componentId) {
      // With assertions disabled, a null id makes ConcurrentHashMap.remove throw
      // NullPointerException, and an empty id simply matches nothing.
      assert (StringUtils.isNotEmpty(componentId));
      componentSettingsMap.remove(componentId);
      logger.debug("Removed component {0} from the provider config manager.", componentId);
   }

   public PullProviderComponentSettings getPullProviderSettings(String componentId) {
      return componentSettingsMap.get(componentId);
   }

   public List<String> getComponents() {
      // Returns a new list, so callers can change it without touching the map. An empty list means
      // no components, which keeps both monitors from being scheduled.
      return new ArrayList<String>(componentSettingsMap.keySet());
   }

   public void setParentElement(String parentElement){
      // A null or empty value clears the parent element, so getParentElement returns null and
      // registration sends no container.
      if (StringUtils.isEmpty(parentElement)) {
         this.parentElement = null;
         return;
      }
      // Update parent element if it is set.
      // Note that this would apply the parent element for all component types.
      // Ensure to provide the same setting for all supported component types.
      this.parentElement = new QNameImpl(NAMESPACE_URI,parentElement);
   }

   public QName getParentElement(){
      return parentElement;
   }
}
