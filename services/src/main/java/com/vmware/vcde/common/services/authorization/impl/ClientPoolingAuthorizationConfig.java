/*
 * Keeps one authorization service client per SAML token subject in a shared Ehcache, keyed by the
 * subject's string form. A new client is built only when no cached client answers a privilege
 * probe. retrieveClient first reads the cache without a lock; if that fails, it locks on the
 * cache, checks again, shuts down a broken pair and creates a replacement through
 * getNewAuthorizationServiceClient. Each cached value pairs the authorization client with the
 * provider client that opened it, so both can be shut down together. setClientCache and the
 * caching filters must be set before the first lookup.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.ClientCacheListener;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vcde.common.services.authorization.AuthorizationConfig;
import com.vmware.vcde.common.services.authorization.AuthorizationException;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.HttpConfigurationUtil;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticAopProxyFactory;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.ehcache.Cache;

/**
 * Helper class for accessing VMOMI clients This class creates the
 * AuthorizationServiceClient for each new login. From then on, it reuses the
 * previous AuthorizationServiceClient.
 *
 */

public class ClientPoolingAuthorizationConfig implements AuthorizationConfig {

    private static final Logger logger = LoggerHelper.getLogger(ClientPoolingAuthorizationConfig.class.getName());
    /**
     * Values are (authorization client, provider client) pairs keyed by the subject string. The
     * cache object is also the lock for every create and remove, so it must be set before any
     * call, because synchronizing on null throws NullPointerException.
     */
    private Cache<Object, Object> clientCache;
    private final LookupManager lookupManager;
    private final AuthenticationStrategy authenticationStrategy;
    /**
     * When true, new clients are built with product and provider filters instead of the plain
     * boolean overload.
     */
    private boolean useAuthzClientCache = false;
    /**
     * Optional; when null, new clients are not registered for cache notifications.
     */
    private ClientCacheListener clientCacheListener;
    private final VSphereKeyStore vsphereKeyStore;
    private final ConnectionConfiguration connectionConfiguration;
    private Set<String> productsToCache = Collections.emptySet();
    /**
     * Volatile because getProvidersToCache reads it outside its lock and fills it in lazily; an
     * empty set means not yet resolved.
     */
    private volatile Set<String> providersToCache = Collections.emptySet();
    private DiagnosticAopProxyFactory diagnosticAopProxyFactory;
    /**
     * Together these limit client creation to 40 attempts with a 15 second pause after each
     * failure, so an unreachable endpoint holds the caller for about 40 × 15 = 600 seconds before
     * it gives up.
     */
    private static final int RETRY_ATTEMPTS = 40;
    private static final int RETRY_DELAY_SECS = 15;

    public ClientPoolingAuthorizationConfig(final LookupManager lookupManager,
            final AuthenticationStrategy authenticationStrategy, final ClientCacheListener clientCacheListener,
            final VSphereKeyStore vsphereKeyStore, final ConnectionConfiguration connectionConfiguration,
            final DiagnosticAopProxyFactory diagnosticAopProxyFactory) {
        this.lookupManager = lookupManager;
        this.authenticationStrategy = authenticationStrategy;
        this.clientCacheListener = clientCacheListener;
        this.vsphereKeyStore = vsphereKeyStore;
        this.connectionConfiguration = connectionConfiguration;
        this.diagnosticAopProxyFactory = diagnosticAopProxyFactory;
    }

    /**
     * Same as the main constructor, with no cache listener.
     */
    public ClientPoolingAuthorizationConfig(final LookupManager lookupManager,
            final AuthenticationStrategy authenticationStrategy, final VSphereKeyStore vsphereKeyStore,
            final ConnectionConfiguration connectionConfiguration,
            final DiagnosticAopProxyFactory diagnosticAopProxyFactory) {
        this(lookupManager, authenticationStrategy, null, vsphereKeyStore, connectionConfiguration,
                diagnosticAopProxyFactory);
    }

    /**
     * Removes the subject's entry under the cache lock and reports whether one was present; it
     * does not call shutDown on the removed pair here.
     */
    @Override
    public boolean closeConnection(final SamlToken credential) {
        synchronized (clientCache) {
            Object element = clientCache.get(credential.getSubject().toString());
            if (element == null) {
                return false;
            } else {
                clientCache.remove(credential.getSubject().toString());
                return true;
            }
        }
    }

    /**
     * Drops any cached entry first, so the lookup that follows misses and builds a new pair.
     */
    @Override
    public AuthorizationServiceClient createClient(SamlToken credential) throws AuthorizationException {
        // Close any existing connections
        closeConnection(credential);
        return retrieveClient(credential);
    }

    @Override
    public AuthorizationServiceClient retrieveClient(SamlToken credential) throws AuthorizationException {
        return getClientFromCache(credential);
    }

    // Cache is synchronized by the caller method
    private Pair<AuthorizationServiceClient, ProviderClient> getNewAuthorizationServiceClient(
            final SamlToken credential) throws AuthorizationException {

        logger.debug("NewAuthorizationServiceClient {0}", credential.getSubject().toString());

        try {
            // Gets the inventory service endpoint from the lookup manager; a null result ends the
            // call before the retry loop starts.
            ServiceRegistration.Endpoint invSvcEndPoint = lookupManager.getInvSvcEndPoint(true);
            if (invSvcEndPoint == null) {
                throw new AuthorizationException(String
                        .format("Unable to retrieve IS endpoint from CM after %d attempts", RETRY_ATTEMPTS));
            }

            int retryAttempts = 0;
            ProviderClient providerClient = null;
            // Each attempt creates a fresh provider client, wraps it in a diagnostic proxy, then
            // builds and initializes an authorization client; the first attempt that gets through
            // init() returns both as a pair.
            while (retryAttempts < RETRY_ATTEMPTS) {
                try {
                    providerClient = (ProviderClient) diagnosticAopProxyFactory
                            .getAopProxy(new ProviderClientFactoryImpl().createClient(invSvcEndPoint.getUrl(),
                                    getConfiguration(invSvcEndPoint)));

                    AuthorizationServiceClient authorizationServiceClient;
                    // With caching on, the filters are the product names plus the provider UUIDs
                    // resolved from them; with caching off, the boolean overload is called with
                    // false.
                    if (getUseAuthzClientCache()) {
                        Set<String> providers = getProvidersToCache(providerClient);
                        authorizationServiceClient = providerClient.newAuthorizationServiceClient(productsToCache,
                                providers);
                    } else {
                        authorizationServiceClient = providerClient
                                .newAuthorizationServiceClient(getUseAuthzClientCache());
                    }

                    logger.debug(
                            "NewAuthorizationServiceClient with caching {0} filters for products {1}, and providers {2}",
                            getUseAuthzClientCache(), productsToCache, providersToCache);

                    if (clientCacheListener != null) {
                        authorizationServiceClient.registerClientCacheNotification(clientCacheListener);
                    }

                    authorizationServiceClient.init();
                    logger.debug("Return new AuthorizationServiceClient {0}", credential.getSubject().toString());

                    return ImmutablePair.of(authorizationServiceClient, providerClient);
                } catch (final Exception e) {
                    // A failed attempt closes the provider client it opened, so sessions do not
                    // pile up across retries; clearing the variable keeps the next failure from
                    // closing it a second time.
                    if (providerClient != null) {
                        shutDownProviderClient(providerClient);
                        providerClient = null;
                    }

                    // A failure caused by a SecurityError is rethrown at once instead of retried;
                    // an AuthorizationClientException is then wrapped below as an
                    // AuthorizationException.
                    if (e.getCause() instanceof SecurityError) {
                        throw e;
                    }

                    logger.debug(e, "Unable to create AuthZ client in attempt {0}, retrying...", retryAttempts);
                    // Waits 15 × 1000 = 15000 ms between attempts; an interrupt during the sleep
                    // restores the interrupt flag and ends the call with an
                    // AuthorizationException.
                    Thread.sleep(RETRY_DELAY_SECS * 1000L);
                    retryAttempts++;
                }
            }
        } catch (final AuthorizationClientException e) {
            throw new AuthorizationException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AuthorizationException(e);
        }
        // Reached only when all 40 attempts have failed without a security error.
        throw new AuthorizationException(String.format("Unable to create AuthZ client after %d attempts.", RETRY_ATTEMPTS));
    }

    /**
     * A cached client is returned only after its getPrivileges() call succeeds, which serves as
     * the liveness probe; any exception from the probe sends the lookup to the locked path.
     */
    @SuppressWarnings("unchecked")
    private AuthorizationServiceClient getClientFromCache(SamlToken credential) {

        // 1st check without lock -- falls back to using lock if the cached
        // client is not usable
        Object value = clientCache.get(credential.getSubject().toString());
        if (value != null) {
            try {
                Pair<AuthorizationServiceClient, ProviderClient> authorizationServiceClientPair = (Pair<AuthorizationServiceClient, ProviderClient>) value;
                AuthorizationServiceClient client = authorizationServiceClientPair.getLeft();
                client.getPrivileges();
                return client;
            } catch (Exception e) {
                // Not yet ready or connection has expired, try again with the
                // lock.
            }
        }

        Pair<AuthorizationServiceClient, ProviderClient> authorizationServiceClientPair;
        // Only one thread at a time creates a client for this cache. The whole retry loop runs
        // while the lock is held, so other callers that reach the locked path wait for it.
        synchronized (clientCache) {

            // 2nd check
            value = clientCache.get(credential.getSubject().toString());
            if (value != null) {
                authorizationServiceClientPair = (Pair<AuthorizationServiceClient, ProviderClient>) value;
                try {
                    if (authorizationServiceClientPair != null) {
                        AuthorizationServiceClient client = authorizationServiceClientPair.getLeft();
                        client.getPrivileges();
                        return client;
                    }
                } catch (Exception e) {
                    // Connection is not valid anymore.
                    shutDownAuthorizationClient(authorizationServiceClientPair);
                }
            }
            // Stores the new pair, overwriting a missing or broken entry; a broken pair has
            // already been shut down above.
            authorizationServiceClientPair = getNewAuthorizationServiceClient(credential);
            clientCache.put(credential.getSubject().toString(), authorizationServiceClientPair);
        }

        return authorizationServiceClientPair.getLeft();
    }

    public Cache<Object, Object> getClientCache() {
        return clientCache;
    }

    public void setClientCache(Cache<Object, Object> clientCache) {
        this.clientCache = clientCache;
    }

    public void setUseAuthzClientCache(boolean useAuthzClientCache) {
        this.useAuthzClientCache = useAuthzClientCache;
    }

    /**
     * A null set is stored as an empty set, so the caching branch never reads null.
     */
    public void setProductsToCache(final Set<String> products) {
        if (products == null) {
            productsToCache = Collections.emptySet();
        } else {
            productsToCache = products;
        }
    }

    /**
     * A non-empty set given here skips the provider lookup in getProvidersToCache.
     */
    public void setProvidersToCache(final Set<String> providers) {
        if (providers == null) {
            providersToCache = Collections.emptySet();
        } else {
            providersToCache = providers;
        }
    }

    /**
     *  Gets the set of Provider UUIDs we want to cache
     */
    private Set<String> getProvidersToCache(ProviderClient providerClient) {
        // Resolves provider UUIDs only when none are set but products are, with double-checked
        // locking on this instance so one thread queries the provider manager. For example,
        // products {A} with provider configs (A, u1) and (B, u2) give {u1}. If no config matches,
        // the set stays empty and the lookup runs again on the next client creation.
        if (providersToCache.isEmpty() && !productsToCache.isEmpty()) {
            synchronized (this) {
                if (providersToCache.isEmpty() && !productsToCache.isEmpty()) {
                    // Resolve the provider UUIDs of the configured products
                    Set<String> providerUuids = new HashSet<>();
                    ProviderConfiguration[] providerConfigs = providerClient.getProviderManager().retrieveAllProviderConfigs();
                    for (ProviderConfiguration config : providerConfigs) {
                        if (productsToCache.contains(config.getProduct())) {
                            providerUuids.add(config.getProviderUuid());
                        }
                    }
                    providersToCache = providerUuids;
                }
            }
        }

        return providersToCache;
    }

    public boolean getUseAuthzClientCache() {
        return useAuthzClientCache;
    }

    /**
     * Shuts down the authorization client, then logs out and closes its provider client even if
     * that shutdown throws. Failures are logged, not rethrown, so eviction and replacement carry
     * on.
     */
    static void shutDownAuthorizationClient(final Pair<AuthorizationServiceClient, ProviderClient> element) {
        logger.debug("Shutting down AuthorizationClient {0}", element.getKey().toString());
        try {
            // Shuts down the client and close the provider client connection
            if (element != null) {
                try {
                    element.getLeft().shutDown();
                } finally {
                    shutDownProviderClient(element.getRight());
                }
            }

            logger.trace("Shutdown AuthorizationClient {0}", element.getKey().toString());
        } catch (final Exception e) {
            logger.error(e, "Failed to shutdown AuthorizationClient {0}", element.getKey().toString());
        }
    }

    /**
     * Tries logout before close and swallows both failures, so close is still attempted when
     * logout throws.
     */
    private static void shutDownProviderClient(final ProviderClient providerClient) {
        try {
            providerClient.getAuthenticationManager().logout();
        } catch (Exception x) {
            // Ignore when logout fails
        } finally {
            try {
                providerClient.close();
            } catch (Exception x) {
                // Ignore when close fails
            }
        }
    }

    /**
     * Builds the factory configuration for one endpoint; each getClientConfig call gets the HTTP
     * settings from HttpConfigurationUtil using the endpoint, key store and connection
     * configuration.
     */
    private ClientFactory.Configuration getConfiguration(final ServiceRegistration.Endpoint invSvcEndPoint) {
        return new ClientFactory.Configuration() {
            public AuthenticationStrategy getAuthenticationStrategy() {
                return authenticationStrategy;
            }

            public HttpClientConfiguration getClientConfig() {
                final HttpConfiguration httpConfig = HttpConfigurationUtil.getOrCreateCompiledHttpConfiguration(invSvcEndPoint, vsphereKeyStore, connectionConfiguration);

                final HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
                clientConfig.setHttpConfiguration(httpConfig);
                return clientConfig;
            }

            public Class<?> getVersion() {
                return null;
            }
        };
    }
}
