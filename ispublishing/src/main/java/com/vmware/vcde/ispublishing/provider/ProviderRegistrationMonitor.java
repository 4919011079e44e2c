package com.vmware.vcde.ispublishing.provider;

import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.ispublishing.VsphereIsLibConfig;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Registers the provider with the Inventory Service.
 * <p>
 * The monitor is scheduled when the Spring application context is refreshed,
 * and only if components are configured in the {@link ProviderConfigManager}.
 * It periodically updates or registers the provider and stops once the
 * provider is registered.
 * </p>
 * 
 */
public class ProviderRegistrationMonitor implements Runnable,
   ApplicationListener<ContextRefreshedEvent> {

   private static final Logger logger = LoggerHelper
      .getLogger(ProviderRegistrationMonitor.class.getName());

   /**
    * Maps a provider id to whether it is known to be registered. An entry is false until an update
    * or registration succeeds and is never removed, so once true it stays true.
    */
   private final ConcurrentMap<String, Boolean> providersToRegister =
      new ConcurrentHashMap<>();
   private final ProviderRegistrationManager providerClientManager;
   private final ProviderConfigManager providerConfigManager;
   private final VsphereIsLibConfig vsphereIsLibConfig;
   /**
    * Assigned only in onApplicationEvent; run() cancels through it once the provider is
    * registered.
    */
   private ScheduledFuture<?> scheduledTask;
   /**
    * Runs at a fixed rate of 60 seconds until the provider is registered.
    */
   private final int MONITOR_INTERVAL_SECONDS = 60;

   @Autowired
   @Qualifier("backgroundExecutorService")
   private BackgroundExecutorService backgroundExecutorService;

   /**
    * Constructs a {@link ProviderRegistrationMonitor} to register the provider
    * referenced by {@code providerConfigManager} using
    * {@code providerClientManager}.
    *
    * @param vsphereIsLibConfig
    *           {@link VsphereIsLibConfig} object used to retrieve the
    *           component configuration; may not be {@code null}.
    * @param providerConfigManager
    *           {@link ProviderConfigManager} retrieves provider
    *           settings; may not be {@code null}.
    * @param providerClientManager
    *           {@link ProviderRegistrationManager} registers provider with the
    *           Inventory Service; may not be {@code null}.
    * 
    * @throws NullPointerException
    *            if any of the parameters are {@code null}
    */
   @Autowired
   public ProviderRegistrationMonitor(
      VsphereIsLibConfig vsphereIsLibConfig,
      ProviderConfigManager providerConfigManager,
      ProviderRegistrationManager providerClientManager) {
      if (null == vsphereIsLibConfig) {
         throw new NullPointerException("vsphereIsLibConfig cannot be null");
      }
      if (null == providerConfigManager) {
         throw new NullPointerException(
            "providerConfigManager cannot be null");
      }
      if (null == providerClientManager) {
         throw new NullPointerException("providerClientManager cannot be null");
      }
      this.vsphereIsLibConfig = vsphereIsLibConfig;
      this.providerConfigManager = providerConfigManager;
      this.providerClientManager = providerClientManager;
   }

   /**
    * Checks the status of the provider and registers it with the Inventory
    * Service if not already done.
    */
   @Override
   public void run() {
      // Generate ops-id for this monitor.
      Activation.generateOperationIdIfUnset();
      try {
         // When the provider is already marked registered, the task cancels itself. Passing false
         // lets an execution already in progress finish instead of being interrupted.
         if (updateProvidersToRegister()) {
            registerProvidersIfNeeded();
         } else {
            scheduledTask.cancel(false);
         }
      } catch (Exception exception) {
         // Errors are caught here so nothing propagates to the executor. A blank cell.uuid makes
         // getProviderId throw on every run until it is set.
         logger.error(exception, "Error occurred while registering IS providers");
         return;
      } finally {
         // Cleared on every path, including the early return, so this thread does not carry the
         // operation id into later work.
         Activation.clear();
      }
   }

   /**
    * Adds the provider id from the {@link ProviderConfigManager} to the map of
    * providers to register if missing.
    *
    * @return {@code true} if the provider is not registered yet
    */
   private boolean updateProvidersToRegister() {
      String providerId = providerConfigManager.getProviderId();
      // Adds the id only when it is absent, so an existing true entry is never reset to false.
      if (!providersToRegister.containsKey(providerId)) {
         providersToRegister.put(providerId, false);
      }
      // Safe to unbox because the entry was just ensured. Returns true while the provider still
      // needs registering.
      return !providersToRegister.get(providerId);
   }

   /**
    * Tries to update the config of each provider in the map and uses
    * {@link ProviderRegistrationManager} to register the provider with the
    * Inventory Service if the update did not succeed.
    */
   private void registerProvidersIfNeeded() {
      for (String providerId : providersToRegister.keySet()) {
         URI providerFeedUri =
            ProviderEndPointUtil.getAtomUri(
               vsphereIsLibConfig.getComponentConfig().getPrimaryUri(), providerId);
         try {
            logger.debug(
               "Attempting to update provider {0}:{1} with feed URI: {2} with the Inventory Service.",
               providerConfigManager.getProductName(), providerId,
               providerFeedUri);
            // Update comes first. A true return means the Inventory Service already has the
            // provider with the current settings, so registration is skipped.
            if (providerClientManager.updateProviderConfig(providerConfigManager.getProductName(),
                  providerId, providerFeedUri, providerConfigManager.getPullPollingFrequencySecs(), providerConfigManager.getParentElement())) {
               logger.info("Successfully updated provider {0}:{1} with feed URI {2} with the Inventory Service.",
                     providerConfigManager.getProductName(), providerId, providerFeedUri);
               providersToRegister.put(providerId, true);
            } else {
               logger.debug(
                  "Unable to update provider {0}:{1} with feed URI {2} with the Inventory Service. It is not registered.",
                  providerConfigManager.getProductName(), providerId,
                  providerFeedUri);
               providersToRegister.put(providerId, false);
            }
         } catch (Exception e) {
            // An exception from the update leaves the entry unchanged, false on the first pass, so
            // registration is still attempted below.
            logger.debug(e, "Unable to update provider feed URI");
         }
         // Register when the update returned false or threw and the entry is still false.
         if (!providersToRegister.get(providerId)) {
            try {
               logger.debug("Registering provider {0}:{1} with feed URI: {2} polling second {3} parent {4} with the Inventory Service.",
                     providerConfigManager.getProductName(), providerId,
                            providerFeedUri, providerConfigManager.getPullPollingFrequencySecs(), providerConfigManager.getParentElement());

               // No binding classes are subscribed to N2R, and the parent element may be null.
               providerClientManager.registerPullProvider(
                     providerConfigManager.getProductName()
                     ,providerId
                     , providerFeedUri
                     , null
                     ,providerConfigManager.getPullPollingFrequencySecs()
                     ,providerConfigManager.getParentElement()
                     );
               logger.info("Successfully registered provider {0}:{1} with feed URI {2}  polling second {3} parent {4} with the Inventory Service.",
                     providerConfigManager.getProductName(), providerId,
                     providerFeedUri, providerConfigManager.getPullPollingFrequencySecs(), providerConfigManager.getParentElement());
               providersToRegister.put(providerId, true);
            } catch (Exception e) {
               // The entry stays false, so registration is retried on the next run 60 seconds
               // later.
               logger.debug(e, "Exception registering provider {0} with the Inventory Service.", providerId);
            }
         }
      }
   }

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      // The monitor is scheduled only when at least one component is configured; the first run
      // starts 5 seconds after the refresh.
      if (!providerConfigManager.getComponents().isEmpty()) {
         this.scheduledTask = backgroundExecutorService.scheduleAtFixedRate(
            this, 5, MONITOR_INTERVAL_SECONDS, TimeUnit.SECONDS);
         logger.info("Scheduled ProviderRegistrationMonitor to run every {0} seconds.", MONITOR_INTERVAL_SECONDS);
      } else {
         logger.info("ProviderRegistrationMonitor is not needed");
      }
   }
}
