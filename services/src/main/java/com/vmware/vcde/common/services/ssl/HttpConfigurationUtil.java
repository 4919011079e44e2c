/*
 * Builds vmomi HTTP configurations from a VSphereKeyStore's trust store and thumbprint verifier,
 * compiles them, and caches one per target host in a static map shared by all callers. The public
 * entry points resolve the host, which is an endpoint URL's host or "localhost" when no endpoint
 * is given. They require a loaded trust store and delegate to a double-checked lookup that builds
 * the configuration only on first use. The global HttpConfigurationFactory is initialised from the
 * first caller's connection configuration if it has none yet.
 */
package com.vmware.vcde.common.services.ssl;

import com.vmware.vcloud.vlsi.core.HttpConfigurationFactory;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationCompilerImpl;

import java.security.KeyStore;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All utility methods to create http configuration
 */
public class HttpConfigurationUtil {

   /**
    * Keyed by host name only, so the first configuration built for a host is returned to every
    * later caller, even one passing a different trust store, verifier or connection configuration.
    */
   private static volatile ConcurrentHashMap<String, HttpConfiguration> httpConfigMap =
         new ConcurrentHashMap<String, HttpConfiguration>();
   private static String LOCAL = "localhost";

   private static Object cachedHttpConfigLock = new Object();

   /**
    * Returns the HttpConfiguration stored in the cache
    * @param vsphereKeyStore
    * @param connectionConfiguration
    * @return
    */
   public static HttpConfiguration getCachedLocalHttpConfiguration(VSphereKeyStore vsphereKeyStore,
         ConnectionConfiguration connectionConfiguration) {
      return getOrCreateCompiledHttpConfiguration(null, vsphereKeyStore, connectionConfiguration);
   }

   // This method stores the HttpConfiguration for an EndPoint
   public static HttpConfiguration getOrCreateCompiledHttpConfiguration(ServiceRegistration.Endpoint svcEndPoint,
                                                                        VSphereKeyStore vsphereKeyStore, ConnectionConfiguration connectionConfiguration) {
      String hostName = LOCAL;
      if (svcEndPoint != null) {
         hostName = svcEndPoint.getUrl().getHost();
      }
      KeyStore trustStore = vsphereKeyStore.getTrustStore();
      // Throws rather than caching a configuration without trust material, e.g. while
      // VSphereKeyStoreImpl is still retrying its load.
      if (trustStore==null){
         throw new IllegalStateException("Keystore has not initialized yet");
      }
      ThumbprintVerifier verifier = vsphereKeyStore.getThumbprintVerifier();
      return getOrCreateCompiledHttpConfiguration(hostName, trustStore, verifier, connectionConfiguration);
   }

   private static HttpConfiguration getOrCreateCompiledHttpConfiguration(String hostName, KeyStore trustStore,
         ThumbprintVerifier thumbprintVerifier, ConnectionConfiguration connectionConfiguration) {
      // The unlocked read avoids contention once a host is cached; the second check under the lock
      // stops two threads that both missed from each compiling a configuration.
      if (httpConfigMap.get(hostName) == null) {
         synchronized (cachedHttpConfigLock) {
            if (httpConfigMap.get(hostName) == null) {
               httpConfigMap.put(hostName, createCompiledHttpConfiguration(trustStore, thumbprintVerifier, connectionConfiguration));
            }
         }
      }
      return httpConfigMap.get(hostName);
   }

   public static HttpConfiguration createHttpConfiguration(KeyStore trustStore, ThumbprintVerifier thumbprintVerifier) {
      HttpConfiguration httpConfiguration = HttpConfiguration.Factory.newInstance();
      if (trustStore != null) {
         httpConfiguration.setTrustStore(trustStore);
      }
      if (thumbprintVerifier != null) {
         httpConfiguration.setThumbprintVerifier(thumbprintVerifier);
      }
      return httpConfiguration;
   }

   private static HttpConfiguration createCompiledHttpConfiguration(KeyStore trustStore,
         ThumbprintVerifier thumbprintVerifier, ConnectionConfiguration connectionConfiguration) {
      HttpConfiguration httpConfiguration = createHttpConfiguration(trustStore, thumbprintVerifier);
      // The shared factory is initialised only once, so connection configurations passed on later
      // calls are ignored.
      if (HttpConfigurationFactory.getConnectionConfiguration() == null) {
         HttpConfigurationFactory.init(connectionConfiguration, null);
      }
      HttpConfigurationFactory.setDefaults(httpConfiguration);
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(httpConfiguration);
      // Compilation works through the client configuration that wraps httpConfiguration, and it is
      // that wrapped object that is returned and cached.
      new HttpConfigurationCompilerImpl().compile(clientConfig);
      return httpConfiguration;
   }

}
