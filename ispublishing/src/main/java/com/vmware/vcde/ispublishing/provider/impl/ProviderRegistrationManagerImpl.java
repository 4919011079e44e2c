/*
 * Registers, reconfigures, empties, reads and unregisters metadata providers through a
 * ProviderManager obtained from a pooled ProviderClient. Each public operation borrows a client in
 * try-with-resources, issues asynchronous calls with a BlockingFuture, blocks on future.get(), and
 * turns an ExecutionException (by its cause), an InterruptedException or any other exception into
 * the operation's own checked exception. Pull and push registration share one private path that
 * builds a ProviderConfigurationImpl: it chooses atom_sub with the feed and login settings when a
 * feed URI is given, and atom_post otherwise. Updates compare the stored configuration with the
 * shared ComponentConfig login settings and with the requested feed values. On a login or parent
 * mismatch they unregister the provider; they reconfigure it only when the feed values differ.
 */
package com.vmware.vcde.ispublishing.provider.impl;

import com.vmware.vcde.ispublishing.VsphereIsLibConfig;
import com.vmware.vcde.ispublishing.exceptions.FailedToRegisterProviderException;
import com.vmware.vcde.ispublishing.exceptions.FailedToUnregisterProviderException;
import com.vmware.vcde.ispublishing.exceptions.ProviderConfigRetrievalException;
import com.vmware.vcde.ispublishing.exceptions.ProviderDeleteContentsException;
import com.vmware.vcde.ispublishing.exceptions.ProviderUpdateException;
import com.vmware.vcde.ispublishing.provider.ComponentConfig;
import com.vmware.vcde.ispublishing.provider.ProviderRegistrationManager;
import com.vmware.vcde.ispublishing.provider.PushProviderSettings;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.PooledAutoCloseFactory.PooledAutoClose;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration.ProviderKind;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.util.EqualityUtil;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class that is responsible for registry of metadata providers into Vsphere Inventory Service.
 */
public class ProviderRegistrationManagerImpl implements ProviderRegistrationManager {

   private final static Logger logger = LoggerHelper.getLogger(ProviderRegistrationManagerImpl.class.getName());

   /**
    * Source of pooled ProviderClient handles; each operation borrows one and hands it back when
    * its try-with-resources block closes.
    */
   private final PooledAutoCloseFactory<ProviderClient> providerClientAutoCloseFactory;
   /**
    * Login interface, login method, session cookie and vAPI URI used both when building pull
    * registrations and when deciding whether an existing registration still matches.
    */
   private final ComponentConfig componentConfig;

   /**
    * Constructor of the class.
    * 
    * @param vsphereIsLibConfig config of the VsphereIsLibConfig component.
    */
   @Autowired
   public ProviderRegistrationManagerImpl(VsphereIsLibConfig vsphereIsLibConfig) {
      // Fails fast at construction, so a missing config surfaces here rather than on the first
      // provider call.
      if (vsphereIsLibConfig == null) {
         throw new NullPointerException("'vsphereIsLibConfig' cannot be null");
      }

      // Both references are read once here and kept for the life of this manager.
      componentConfig = vsphereIsLibConfig.getComponentConfig();
      providerClientAutoCloseFactory = vsphereIsLibConfig.getProviderClientAutoCloseFactory();
   }

   /**
    * Returns true when the stored configuration was reconfigured or already matched. Returns false
    * when no configuration exists for providerId, or when the provider was unregistered because
    * its login settings or permission parent differ. Any failure, including one from the nested
    * unregisterProvider call or the config lookup, is wrapped in ProviderUpdateException by the
    * catch clauses at the end.
    */
   @Override
   public boolean updateProviderConfig(String productName, String providerId, URI providerFeed,
         Long pollingFrequencyInSeconds, QName parentProperty) throws ProviderUpdateException {
      // Stays false on every early return and is set to true only once the feed comparison has
      // finished without error.
      boolean updated = false;
      try (PooledAutoClose<ProviderClient> autoCloseable =
            providerClientAutoCloseFactory.getAutoCloseable()) {
         ProviderClient providerClient = autoCloseable.getClient();
         ProviderManager providerMgr = providerClient.getProviderManager();
         // Created up front but used only if the feed branch calls reconfigureProvider.
         Future<Void> future = new BlockingFuture<Void>();

         // Uses the private overload with the already borrowed client, so the lookup needs no
         // second client from the pool.
         ProviderConfiguration existingConfig = getProviderConfig(providerClient, providerId);

         // No config exists, so there is nothing to update
         if (existingConfig == null) {
            return updated;
         }

         // Login settings or the permission parent differ, so the provider is unregistered
         // instead of being updated.
         if (!StringUtils.equals(existingConfig.getVapiLoginInterfaceIdentifier(),
               componentConfig.getSessionManagerInterfaceId())
               || !StringUtils.equals(existingConfig.getVapiLoginMethodIdentifier(),
                     componentConfig.getLoginMethodId())
               || !StringUtils.equals(existingConfig.getVapiSessionCookieName(),
                     componentConfig.getSessionCookieName())
               || !ObjectUtils.equals(existingConfig.getLoginURI(), componentConfig.getVapiUri())
               || !EqualityUtil.areEqual(existingConfig.getPermissionParentProperty(),
                     parentProperty)) {
            // The condition above uses null-safe comparisons, so two nulls count as equal. For
            // example, a stored cookie name of null and a configured null do not cause the
            // provider to be unregistered.
            logger.debug(
                  "Difference in login interface, method or session cookie name: "
                        + "currentInterface={0}, newInterface={1}, currentMethod={2}, "
                        + "newMethod={3}, currentCooki={4}, newCookie={5}, currentLoginUri={6}, newLoginUri={7}, "
                        + "currentParent={8}, newParent={9} ",
                  existingConfig.getVapiLoginInterfaceIdentifier(),
                  componentConfig.getSessionManagerInterfaceId(),
                  existingConfig.getVapiLoginMethodIdentifier(),
                  componentConfig.getLoginMethodId(),
                  existingConfig.getVapiSessionCookieName(), componentConfig.getSessionCookieName(),
                  existingConfig.getLoginURI(), componentConfig.getVapiUri(),
                  existingConfig.getPermissionParentProperty(), parentProperty);
            // Unregister the provider
            unregisterProvider(providerId);
            // A later registration builds a fresh configuration, and addSessionManager fills it
            // with the current ComponentConfig values.
            return updated;
         }

         // Verify provider feed values. If provider feed is same then don't do anything.
         if (!existingConfig.getProviderFeed().equals(providerFeed)
               || productName == null
               || !existingConfig.getProduct().equals(productName)
               || !ObjectUtils.equals(pollingFrequencyInSeconds,
                     existingConfig.getPullPollingFrequencySecs())) {
            // A null productName by itself forces this branch, even when the feed and frequency
            // match. In that case the provider is reconfigured with its stored product left
            // unchanged.
            logger.debug(
                  "Difference in feed URI found. "
                        + "Updating feed URI: currentUri={0}, newUri={1}, "
                        + "currentFrequency={2}, newFrequency={3}",
                  existingConfig.getProviderFeed(), providerFeed,
                  existingConfig.getPullPollingFrequencySecs(), pollingFrequencyInSeconds);
            // When productName is null, setProduct is skipped and the stored product is kept.
            if (productName != null) {
               existingConfig.setProduct(productName);
            }
            existingConfig.setProviderFeed(providerFeed);
            // Overwritten even when null, since ObjectUtils.equals treats a null request as
            // different from a stored non-null frequency.
            existingConfig.setPullPollingFrequencySecs(pollingFrequencyInSeconds);
            logger.info("Updating PULL provider={0}, providerConfig={1}", providerId,
                  existingConfig);
            // Sends back the retrieved object after it has been changed in place. future.get()
            // blocks until the service finishes, and a service fault arrives as an
            // ExecutionException.
            providerMgr.reconfigureProvider(existingConfig, future);
            future.get();
         } else {
            logger.debug(
                  "No difference in feed URI or polling frequency found. "
                        + "Not updating feed URI: currentUri={0}, newUri={1}, "
                        + "currentFrequency={2}, newFrequency={3}",
                  existingConfig.getProviderFeed(), providerFeed,
                  existingConfig.getPullPollingFrequencySecs(), pollingFrequencyInSeconds);
         }

         // Reached both after a reconfigure and when nothing differed, so true means the
         // registration now carries the requested feed values.
         updated = true;
      } catch (ExecutionException e) {
         // The cause is unwrapped so that the service fault is reported rather than the future's
         // wrapper.
         throw new ProviderUpdateException(e.getCause(), providerId);
      } catch (InterruptedException e) {
         throw new ProviderUpdateException(e, providerId);
      } catch (Exception e) {
         // Also catches checked exceptions from the nested calls, such as
         // FailedToUnregisterProviderException and ProviderConfigRetrievalException, and wraps
         // them as an update failure.
         throw new ProviderUpdateException(e, providerId);
      }
      return updated;
   }

   /**
    * Blocks until resetProviderContent for providerId completes; this method makes no other call
    * on the provider.
    */
   @Override
   public void emptyProvider(String providerId) throws ProviderDeleteContentsException {
      try (PooledAutoClose<ProviderClient> autoCloseable =
            providerClientAutoCloseFactory.getAutoCloseable()) {
         ProviderClient providerClient = autoCloseable.getClient();
         ProviderManager providerMgr = providerClient.getProviderManager();
         Future<Void> future = new BlockingFuture<Void>();
         providerMgr.resetProviderContent(providerId, future);
         future.get();
      } catch (ExecutionException e) {
         throw new ProviderDeleteContentsException(e.getCause(), providerId);
      } catch (InterruptedException e) {
         throw new ProviderDeleteContentsException(e, providerId);
      } catch (Exception e) {
         throw new ProviderDeleteContentsException(e, providerId);
      }
   }

   /**
    * Returns whatever the service future yields, which may be null, as updateProviderConfig
    * expects for an unknown provider. Every exception, including the
    * ProviderConfigRetrievalException from the private overload, is wrapped again here without the
    * providerId.
    */
   @Override
   public ProviderConfiguration getProviderConfig(String providerId)
         throws ProviderConfigRetrievalException {
      ProviderConfiguration config = null;
      try (PooledAutoClose<ProviderClient> autoCloseable =
            providerClientAutoCloseFactory.getAutoCloseable()) {
         ProviderClient providerClient = autoCloseable.getClient();
         config = getProviderConfig(providerClient, providerId);
      } catch (Exception e) {
         throw new ProviderConfigRetrievalException(e);
      }
      return config;
   }

   /**
    * The array comes straight from the service's future. On failure an exception is thrown, so the
    * null initial value is returned only if the future itself yields null.
    */
   @Override
   public ProviderConfiguration[] getAllProviderConfigs() throws ProviderConfigRetrievalException {
      ProviderConfiguration[] configs = null;
      try (PooledAutoClose<ProviderClient> autoCloseable =
            providerClientAutoCloseFactory.getAutoCloseable()) {
         ProviderClient providerClient = autoCloseable.getClient();
         ProviderManager providerMgr = providerClient.getProviderManager();
         Future<ProviderConfiguration[]> future = new BlockingFuture<ProviderConfiguration[]>();
         providerMgr.retrieveAllProviderConfigs(future);
         configs = future.get();
      } catch (ExecutionException e) {
         throw new ProviderConfigRetrievalException(e.getCause());
      } catch (InterruptedException e) {
         throw new ProviderConfigRetrievalException(e);
      } catch (Exception e) {
         throw new ProviderConfigRetrievalException(e);
      }
      return configs;
   }

   @Override
   public void unregisterProvider(String providerId) throws FailedToUnregisterProviderException {
      // Checked before a client is borrowed, so a null or empty id throws IllegalArgumentException
      // directly rather than a wrapped failure.
      if (StringUtils.isEmpty(providerId)) {
         throw new IllegalArgumentException("providerId cannot be null nor empty");
      }

      // Stays null if borrowing the client or reading the endpoint fails, and the exception then
      // carries a null host.
      String isHostAddr = null; // For logging info about where we unregister from
      try (PooledAutoClose<ProviderClient> autoCloseable =
            providerClientAutoCloseFactory.getAutoCloseable()) {
         ProviderClient providerClient = autoCloseable.getClient();
         isHostAddr = providerClient.getVmomiClient().getBinding().getEndpointUri().getHost();
         ProviderManager providerMgr = providerClient.getProviderManager();
         Future<Void> future = new BlockingFuture<Void>();
         // Logs the same endpoint host that isHostAddr already holds.
         logger.info("Unregistering provider={0} from InventoryService={1}", providerId,
               providerClient.getVmomiClient().getBinding().getEndpointUri().getHost());
         providerMgr.unregisterProvider(providerId, future);
         future.get();
      } catch (ExecutionException e) {
         throw new FailedToUnregisterProviderException(e.getCause(), providerId, isHostAddr);
      } catch (InterruptedException e) {
         throw new FailedToUnregisterProviderException(e, providerId, isHostAddr);
      } catch (Exception e) {
         throw new FailedToUnregisterProviderException(e, providerId, isHostAddr);
      }
   }

   /**
    * Only productName, providerId and providerFeedUrl are checked. The index list, polling
    * frequency and parent element may be null and are passed through. A non-null feed URI is what
    * makes registerProvider take the pull path.
    */
   @Override
   public void registerPullProvider(
         String productName,
         String providerId,
         URI providerFeedUrl,
         List<String> valueIndexConfigurationList, Long pullPollingFrequencySeconds,
         QName parentElement) throws FailedToRegisterProviderException {
      if (StringUtils.isEmpty(productName)) {
         throw new IllegalArgumentException("'productName' cannot be null nor empty");
      }
      if (StringUtils.isEmpty(providerId)) {
         throw new IllegalArgumentException("'providerId' cannot be null nor empty");
      }
      if (providerFeedUrl == null) {
         throw new IllegalArgumentException("'providerFeedUrl' cannot be null nor empty");
      }
      registerProvider(productName, providerId, providerFeedUrl, valueIndexConfigurationList,
            pullPollingFrequencySeconds, parentElement);
   }

   /**
    * Passing null for the feed, polling frequency and parent makes registerProvider build an
    * atom_post registration without login settings or a permission parent.
    */
   @Override
   public void registerPushProvider(PushProviderSettings settings)
         throws FailedToRegisterProviderException {
      if (settings == null) {
         throw new NullPointerException("'settings' cannot be null");
      }
      registerProvider(settings.getName(), settings.getId(), null,
            settings.getValueIndexConfigurationList(), null, null);
   }

   /**
    * Runs on the caller's client and does not close it. Only ExecutionException and
    * InterruptedException are translated; runtime exceptions from the manager propagate to the
    * caller's catch clauses.
    */
   private ProviderConfiguration getProviderConfig(
         ProviderClient providerClient,
         String providerId) throws ProviderConfigRetrievalException {
      ProviderManager providerMgr = providerClient.getProviderManager();
      Future<ProviderConfiguration> future = new BlockingFuture<ProviderConfiguration>();
      providerMgr.retrieveProviderConfig(providerId, future);
      ProviderConfiguration config = null;
      try {
         config = future.get();
      } catch (ExecutionException e) {
         throw new ProviderConfigRetrievalException(e.getCause(), providerId);
      } catch (InterruptedException e) {
         throw new ProviderConfigRetrievalException(e, providerId);
      }
      return config;
   }

   /**
    * Register a metadata provider to VSphere Inventory Service, given the provider name, unique
    * identifier and optional configuration parameters.
    * 
    * @param productName provider's name.
    * @param providerId provider's unique identifier.
    * @param providerFeedUri the URI from where this provide's data will be fetched (used for pull
    *           providers).
    * @param valueIndexConfigurationList list of value indexes for this provider.
    * @param pullPollingFrequencySeconds pull polling frequency in seconds for repulling a full
    *           provider's feed (in case of pull providers).
    * @param parentProperty parent property to be used for managing property level permissions.
    * @throws FailedToRegisterProviderException when an error condition occurs during the
    *            registration; this exception wraps the cause exception.
    */
   private void registerProvider(
         String productName, String providerId, URI providerFeedUri,
         List<String> valueIndexConfigurationList,
         Long pullPollingFrequencySeconds, QName parentProperty)
         throws FailedToRegisterProviderException {
      // The configuration is filled in before a client is borrowed, since these fields need no
      // connection.
      Future<Void> future = new BlockingFuture<Void>();
      ProviderConfigurationImpl providerConfig = new ProviderConfigurationImpl();
      providerConfig.setProduct(productName);
      providerConfig.setProviderUuid(providerId);
      providerConfig.setValueIndexConfigurationList(valueIndexConfigurationList);

      String isHostAddr = null; // For logging info about where we register with
      try (PooledAutoClose<ProviderClient> autoCloseable =
            providerClientAutoCloseFactory.getAutoCloseable()) {
         ProviderClient providerClient = autoCloseable.getClient();
         isHostAddr = providerClient.getVmomiClient().getBinding().getEndpointUri().getHost();
         ProviderManager providerMgr = providerClient.getProviderManager();

         // Null for push registrations, since registerPushProvider passes no parent.
         providerConfig.setPermissionParentProperty(parentProperty);
         if (providerFeedUri != null) {
            // Pull providers are registered as atom_sub, with the feed the service reads from.
            providerConfig.setProviderKind(ProviderKind.atom_sub.name());
            providerConfig.setProviderFeed(providerFeedUri);
            // Applies login settings only on the pull path; addSessionManager may still leave them
            // unset.
            addSessionManager(providerConfig);
            // Set even when null, because registerPullProvider does not check the frequency.
            providerConfig.setPullPollingFrequencySecs(pullPollingFrequencySeconds);
            logger.info(
                  "Registering PULL provider={0}-{1}, providerConfig={2} with InventoryService={3}",
                  productName, providerId, providerConfig, isHostAddr);
         } else {
            // Push providers get atom_post and carry no feed, polling or login settings.
            providerConfig.setProviderKind(ProviderKind.atom_post.name());
            logger.info("Registering PUSH provider={0}-{1} with InventoryService={2}", productName,
                  providerId, isHostAddr);
         }
         providerMgr.registerProvider(providerConfig, future);
         future.get();
      } catch (ExecutionException e) {
         // An AlreadyExistsFault counts as success: it is logged and the method returns normally.
         // The existing registration is not compared or changed here; updateProviderConfig handles
         // differences.
         if (e.getCause() instanceof AlreadyExistsFault) {
            logger.info("Provider={0}-{1} is already registered with InventoryService={2}",
                  productName, providerId, isHostAddr);
         } else {
            throw new FailedToRegisterProviderException(e.getCause(), productName, providerId,
                  isHostAddr);
         }
      } catch (InterruptedException e) {
         throw new FailedToRegisterProviderException(e, productName, providerId, isHostAddr);
      } catch (Exception e) {
         throw new FailedToRegisterProviderException(e, productName, providerId, isHostAddr);
      }
   }

   /**
    * Both identifiers are required. If either is null, all four login fields stay unset, including
    * the URI and cookie name even when those are configured.
    */
   private void addSessionManager(ProviderConfigurationImpl providerConfig) {
      if (componentConfig.getSessionManagerInterfaceId() == null
            || componentConfig.getLoginMethodId() == null) {
         return;
      }
      providerConfig.setVapiLoginInterfaceIdentifier(componentConfig.getSessionManagerInterfaceId());
      providerConfig.setVapiLoginMethodIdentifier(componentConfig.getLoginMethodId());
      providerConfig.setLoginURI(componentConfig.getVapiUri());
      providerConfig.setVapiSessionCookieName(componentConfig.getSessionCookieName());
   }

}
