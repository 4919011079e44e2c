package com.vmware.vcde.common.services;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.common.services.sso.impl.SessionEstablishingApiProvider;
import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.http.impl.HttpSchemeUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ClassUtils;

/**
 * Holds the vAPI stub factories and connections for one configuration. All connections it creates
 * run on a single executor owned by this instance.
 */
public abstract class VapiConfigBase {
   private static final Logger logger = LoggerHelper.getLogger(VapiConfigBase.class);

   @Autowired
   protected ConfigurationService configurationService;

   @Autowired
   protected SecurityTokenManager securityTokenManager;

   @Autowired
   protected VSphereKeyStore vsphereKeyStore;

   @Autowired
   private ListenableFutureFactory listenableFutureFactory;

   private ExecutorService executor;
   private ProtocolFactory protocolFactory;
   private ClientConfiguration clientConfiguration;

   private static final String LOCALHOST = "localhost";

   private static final String HTTP_PORT_PROPERTY_NAME = "httpServerEndpoint.port";
   protected static final String SESSION_CREATE_METHOD = "create";
   protected static final String AUTHZ_SERVICE_NAME = "authz-vapi";

   // Default number of threads, keep alive in seconds and max queue size to use by the ExecutorService
   private static final int DEFAULT_THREAD_POOL_SIZE = 8;
   private static final int DEFAULT_THREAD_KEEPALIVE_SECONDS = 300;
   private static final int DEFAULT_QUEUE_SIZE = 1024;


   /**
    * Keyed by service name. Each factory is stored with the connection it was built on so that
    * destroy() can disconnect it. Only initStub fills it; VapiService connections are not kept
    * here.
    */
   protected final Map<String, Map.Entry<StubFactory, ProtocolConnection>> stubFactories 
       = new HashMap<String, Map.Entry<StubFactory, ProtocolConnection>>();


   public VapiConfigBase() {
      this(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_KEEPALIVE_SECONDS, DEFAULT_QUEUE_SIZE, "vapi-config-");
   }

   /**
    *
    * @param threadPoolSize number of threads of the executor
    * @param keepAliveTimeSeconds keep alive time of idle threads
    * @param queueSize max queue size of the executor
    * @param threadPrefix prefix of the thread names
    */
   public VapiConfigBase(int threadPoolSize, int keepAliveTimeSeconds,
         int queueSize, String threadPrefix) {

      // threadPoolSize is passed for both pool-size arguments. queueSize bounds the pending work.
      executor = ExecutorFactory.createExecutor(threadPrefix, threadPoolSize, threadPoolSize, keepAliveTimeSeconds, queueSize);

      protocolFactory = new ProtocolFactory();
      // Every connection made with this configuration, including those of VapiService, uses the
      // executor created above.
      clientConfiguration = new ClientConfiguration.Builder().setExecutor(executor).getConfig();

      logger.debug("vapi config: {0}, threads: {1}, queue: {2}, keep live seconds: {3}", 
            threadPrefix, threadPoolSize, queueSize, keepAliveTimeSeconds);
   }

   @PreDestroy
   public void destroy() {
      // Only connections from initStub are disconnected here. VapiService instances disconnect
      // through their own close().
      for (Map.Entry<StubFactory, ProtocolConnection> e : stubFactories.values()) {
         e.getValue().disconnect();
      }
      if (executor != null) {
         // end all running processes
         executor.shutdownNow();
         try {
            executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Initializes stub factory for vAPI service. The serviceUrl property is taken from the
    * default configuration service
    * @param contextPath vAPI service path (e.g. content for content library service)
    * @param sessionManagerClass Class of session manager of vAPI service
    */
   protected <T extends Service> void initStub(String contextPath, Class<T> sessionManagerClass) {
      initStub(contextPath, getServiceUrl(contextPath), sessionManagerClass, SESSION_CREATE_METHOD);
   }

   /**
    * Initializes stub factory for vAPI service
    * @param serviceName vAPI service identifier. Can be used to retrieve previously created stubFactory
    * @param serviceUrl URL endpoint of a service
    * @param sessionManagerClass Class of session manager of vAPI service
    */
   protected <T extends Service> void initStub(String serviceName, URI serviceUrl, Class<T> sessionManagerClass) {
      initStub(serviceName, serviceUrl, sessionManagerClass, SESSION_CREATE_METHOD);
   }

   private URI getServiceUrl(String contextPath) {
      try {
         int port = configurationService.getInt(HTTP_PORT_PROPERTY_NAME);
         // The scheme is http, so getConnection takes the plain branch and needs no trust store.
         return new URI("http", null, LOCALHOST, port, "/" + contextPath + "/", null, null);
      } catch (URISyntaxException e) {
         throw new IllegalStateException(String.format("Error initializing context=%s", contextPath), e);
      }
   }
   /**
    * Initializes stub factory for vAPI service
    * @param serviceName vAPI service identifier. Can be used to retrieve previously created stubFactory
    * @param serviceUrl URL endpoint of a service
    * @param sessionManagerClass Class of session manager of vAPI service
    * @param loginMethodName Name of the method on the session manager of vAPI service
    */
   protected <T extends Service> void initStub(String serviceName, URI serviceUrl, Class<T> sessionManagerClass, String loginMethodName) {
      logger.info("Using serviceURL value [{0}] for service {1}", serviceUrl, serviceName);
      ProtocolConnection connection = null;

      try {
         // connection stays null until obtained, so the catch block disconnects only a connection
         // that exists.
         connection = getConnection(serviceUrl, vsphereKeyStore, protocolFactory, clientConfiguration);
         logger.debug("VapiConfigBase::initStub, connection {0} retrieved", connection.hashCode());

         // Stubs from this factory are created over a SessionEstablishingApiProvider given the
         // session manager class and login method name ("create" by default).
         SessionEstablishingApiProvider<T> sessionApiProvider = new SessionEstablishingApiProvider<T>(connection.getApiProvider(), sessionManagerClass,
               loginMethodName, securityTokenManager);
         StubFactory stubFactory = new StubFactory(sessionApiProvider);
         AbstractMap.SimpleEntry<StubFactory, ProtocolConnection> entry = new AbstractMap.SimpleEntry<StubFactory, ProtocolConnection>(stubFactory, connection);
         // The entry is stored only after every step succeeded. Any failure stores nothing and is
         // rethrown as ServiceUnavailable; the original exception appears only in the log.
         stubFactories.put(serviceName, entry);
      } catch (Exception e) {
         logger.error(e, "Failed to init stub for service " + serviceName);

         if (connection != null) {
            connection.disconnect();
            logger.debug("VapiConfigBase::initStub, connection {0} disconnected", connection.hashCode());
         }

         throw VapiErrorBuilder.build(ServiceUnavailable.class, MessageKeys.internal_error);
      }
   }

   /**
    * Creates vAPI stub of a type clazz for a service identified by serviceName.
    *
    * @param clazz
    *           - java class corresponding to vAPI facade of the service.
    *
    * @return - instance of a type clazz created using the stub factory of the
    *         service identified by serviceName
    *
    */
   public <T extends Service> T createStub(final String serviceName, final Class<T> clazz) {
      // Throws NullPointerException when serviceName was never initialised successfully, because
      // get returns null.
      return stubFactories.get(serviceName).getKey().createStub(clazz);
   }

   /**
    * @return the keyStore which can be used to determine systems trust
    * @throws ServiceUnavailable
    *            when the vSphereKeyStore is uninitialized.
    */
   private static KeyStore getTrustStore(VSphereKeyStore vks) {
      // Reached only for secure URLs. A missing trust store becomes ServiceUnavailable.
      KeyStore keyStore = vks.getTrustStore();
      if (keyStore == null) {
         logger.warn("vSphereKeyStore is uninitialized, throwing ServiceUnavailable error.");
         throw VapiErrorBuilder.build(ServiceUnavailable.class, MessageKeys.internal_error);
      }
      return keyStore;
   }

   /**
    * Helper method to retrieve connection for a vapi service.
    * @param endpointUrl URL of the service
    * @param vSphereKeyStore key store providing the trust store for https
    * @param protocolFactory factory creating the connection
    * @param clientConfig client configuration of the connection
    * @return the connection
    */
   public static ProtocolConnection getConnection(URI endpointUrl,
         VSphereKeyStore vSphereKeyStore,
         ProtocolFactory protocolFactory,
         ClientConfiguration clientConfig) {
      ProtocolConnection connection;
      // Secure endpoints get an SSL configuration built on the vSphere trust store. Others pass a
      // null HTTP configuration.
      if (HttpSchemeUtils.isSecure(endpointUrl)) {
         HttpConfiguration.SslConfiguration sslConfig = new HttpConfiguration.SslConfiguration.Builder(getTrustStore(vSphereKeyStore)).getConfig();
         HttpConfiguration httpConfig = new HttpConfiguration.Builder().setSslConfiguration(sslConfig).getConfig();
         connection = protocolFactory.getHttpConnection(endpointUrl.toString(), clientConfig, httpConfig);
      } else {
         logger.debug("Using insecure http connection to connect to vapi service {0}.", endpointUrl.toString());
         connection = protocolFactory.getHttpConnection(endpointUrl.toString(), clientConfig, null);
      }
      logger.trace("connection {0} retrieved", connection.hashCode());
      return connection;
   }

   /**
    * Creates an isolated connection for invoked vapi service
    * @param endpoint of the service to be called. Contains the URL.
    * @param type of the vapi service class
    * @return {@link VapiService}
    */
   public <T extends Service> VapiService<T> remoteVapiService(ServiceRegistration.Endpoint endpoint, Class<T> type) {
      // Rejects a null endpoint, a null URL, or a URL whose string form is blank.
      if (endpoint == null || endpoint.getUrl() == null || StringUtils.isBlank(endpoint.getUrl().toString())) {
         throw new IllegalArgumentException("Endpoint or its URL cannot be blank.");
      }
      return new VapiService<T>(endpoint, type);
   }

   /**
    * Owns a separate connection per instance. close() delays the disconnect until every future
    * registered through the proxy has completed.
    */
   public class VapiService<T extends Service> implements AutoCloseableFutureAware {
      private ProtocolConnection connection;
      private final T instance;
      private AutoCloseableFutureCallback autoCloseableFutureCallback;

      @SuppressWarnings({ "unchecked" })
      protected VapiService(ServiceRegistration.Endpoint endpoint, Class<T> type) {
         // Created before the proxy so that futures registered during calls have a callback to go
         // to. Its doClose() is the doClose() below.
         this.autoCloseableFutureCallback = new AutoCloseableFutureCallback(this, listenableFutureFactory);

         connection = VapiConfigBase.getConnection(endpoint.getUrl(), vsphereKeyStore, protocolFactory,
               clientConfiguration);
         try {
            final StubFactory factory = new StubFactory(connection.getApiProvider());
            final StubConfiguration config = new StubConfiguration();
            // Stubs carry the solution security context, not a session created by a login method.
            config.setSecurityContext(securityTokenManager.getSolutionSecurityContext());

            final T actualInstance = factory.createStub(type, config);
            // The proxy implements every interface of the stub, so each call passes through the
            // handler that registers asynchronous futures.
            instance = (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                  ClassUtils.getAllInterfaces(actualInstance), new VapiServiceInvocationHandler<T>(this, actualInstance));
         } catch (RuntimeException e) {
            // The caller never gets this object to close, so the connection is closed here.
            connection.disconnect();
            throw e;
         }
      }

      /**
       * Gets the proxy instance of the invoked vapi service
       * @return the proxy instance
       */
      public T get() {
         return instance;
      }

      @Override
      public void doClose() {
         try {
            // Reached from the callback once close() was called and all registered futures
            // completed. Disconnect errors are only logged.
            connection.disconnect();
         } catch (Exception e) {
            logger.debug(e, "Error in doClose");
         }
      }

      @Override
      public void close() {
         // Does not disconnect while futures are pending. After this call, registerFuture throws
         // IllegalStateException.
         this.autoCloseableFutureCallback.close();
      }

      @Override
      public void registerFuture(Future<?> future) {
         this.autoCloseableFutureCallback.registerFuture(future);
      }
   }
}
