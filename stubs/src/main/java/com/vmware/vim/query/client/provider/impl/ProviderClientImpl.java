// Stand-in: inventory-service provider client (query client library). Every call goes through
// the vmomi client stand-in to the server registered for the URL (standin.InventoryServer),
// carrying the client's session; without a session, or when the service refuses it, the client
// logs in through its AuthenticationStrategy (at most getMaxLoginAttempts() times) and retries.
package com.vmware.vim.query.client.provider.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.impl.AuthorizationServiceClientImpl;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.query.client.AuthenticationManager;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.impl.QueryDispatcherImpl;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.impl.ClientImpl;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProviderClientImpl implements ProviderClient {

   /** Runs the calls that answer through a future. */
   private static final ExecutorService ASYNC = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "invsvc-client-async");
      thread.setDaemon(true);
      return thread;
   });

   private final URI url;
   private final ClientFactory.Configuration configuration;
   private final ClientImpl vmomiClient;
   private volatile String session;
   private volatile Exception lastLoginFailure;
   private volatile boolean closed;

   public ProviderClientImpl(URI url, ClientFactory.Configuration configuration) {
      this.url = url;
      this.configuration = configuration;
      HttpClientConfiguration http = configuration == null ? null : configuration.getClientConfig();
      this.vmomiClient = new ClientImpl(url, http);
   }

   /**
    * Sends a call with the session to a managed object of the service.
    *
    * @throws SecurityError when no login through the strategy gives a session the service accepts
    * @throws RuntimeException the fault the service answered, or the connection failure
    */
   public Object invoke(String managedObject, String method, Object... args) {
      if (closed) {
         throw new IllegalStateException("The inventory service client of " + url + " is closed");
      }
      AuthenticationStrategy strategy =
            configuration == null ? null : configuration.getAuthenticationStrategy();
      int maxAttempts = strategy == null ? 0 : Math.max(1, strategy.getMaxLoginAttempts());
      SecurityError refused = null;
      for (int attempts = 0;; attempts++) {
         String current = session;
         if (current != null) {
            try {
               return call(managedObject, method, withSession(current, args));
            } catch (SecurityError e) {
               refused = e;
               synchronized (this) {
                  if (current.equals(session)) {
                     session = null;
                  }
               }
            }
         }
         if (attempts >= maxAttempts) {
            Exception failure = lastLoginFailure;
            if (refused == null && failure instanceof RuntimeException
                  && !(failure instanceof MethodFault)) {
               // The service could not be reached (or not trusted): not a refused login.
               throw (RuntimeException) failure;
            }
            SecurityError error = refused != null ? refused : new SecurityError();
            if (refused == null) {
               error.setMessage("Not authenticated to " + url + " after " + attempts
                     + " login attempt(s)");
               error.setFaultCause(failure);
            }
            throw error;
         }
         lastLoginFailure = null;
         strategy.login(this);
      }
   }

   /** Sends a call with the current session (if any), without logging in. */
   public Object invokeOnce(String managedObject, String method, Object... args) {
      return call(managedObject, method, withSession(session, args));
   }

   private Object call(String managedObject, String method, Object[] args) {
      if (closed) {
         throw new IllegalStateException("The inventory service client of " + url + " is closed");
      }
      return vmomiClient.call(managedObject, method, args);
   }

   private static Object[] withSession(String session, Object[] args) {
      Object[] result = new Object[args.length + 1];
      result[0] = session;
      System.arraycopy(args, 0, result, 1, args.length);
      return result;
   }

   /** Runs the call on another thread; its result or failure completes the future. */
   public static <T> void async(Future<T> future, Callable<T> call) {
      ASYNC.execute(() -> {
         try {
            future.set(call.call());
         } catch (Exception e) {
            future.setException(e);
         }
      });
   }

   @Override
   public Client getVmomiClient() {
      return vmomiClient;
   }

   @Override
   public void close() {
      closed = true;
      vmomiClient.shutdown();
   }

   @Override
   public AuthenticationManager getAuthenticationManager() {
      return new AuthenticationManager() {
         @Override
         public void loginBySamlToken(SamlToken token, PrivateKey privateKey) throws ClientException {
            if (token == null) {
               throw new ClientException("No token to log in to " + url + " with");
            }
            byte[] request = ("loginBySamlToken " + token.getId() + " " + url + " "
                  + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
            try {
               byte[] signature = privateKey == null ? null : sign(privateKey, request);
               String id = (String) call("SessionManager", "loginBySamlToken",
                     new Object[] { token.toXml(), request, signature });
               session = id;
               lastLoginFailure = null;
            } catch (RuntimeException | GeneralSecurityException e) {
               lastLoginFailure = e;
               throw new ClientException("Login to " + url + " failed: " + e.getMessage(), e);
            }
         }

         @Override
         public void logout() {
            String current = session;
            if (current != null) {
               session = null;
               call("SessionManager", "logout", new Object[] { current });
            }
         }
      };
   }

   private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
      String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA"
            : "SHA256with" + key.getAlgorithm();
      Signature signer = Signature.getInstance(algorithm);
      signer.initSign(key);
      signer.update(data);
      return signer.sign();
   }

   @Override
   public AuthorizationService getAuthorizationService() {
      return (user, groups, result) -> async(result, () -> {
         @SuppressWarnings("unchecked")
         Set<String> privileges = (Set<String>) invoke("AuthorizationService",
               "getUserGlobalPrivileges", user, groups == null ? null : Arrays.asList(groups));
         return privileges.toArray(new String[0]);
      });
   }

   @Override
   public AuthorizationServiceClient newAuthorizationServiceClient(boolean useCache) {
      return new AuthorizationServiceClientImpl(this, useCache, null, null);
   }

   @Override
   public AuthorizationServiceClient newAuthorizationServiceClient(Set<String> products,
         Set<String> providers) {
      return new AuthorizationServiceClientImpl(this, true, products, providers);
   }

   @Override
   public ProviderManager getProviderManager() {
      return new ProviderManager() {
         @Override
         public ProviderConfiguration[] retrieveAllProviderConfigs() {
            return (ProviderConfiguration[]) invoke("ProviderManager", "retrieveAllProviderConfigs");
         }

         @Override
         public void retrieveAllProviderConfigs(Future<ProviderConfiguration[]> result) {
            async(result, this::retrieveAllProviderConfigs);
         }

         @Override
         public void retrieveProviderConfig(String providerUuid, Future<ProviderConfiguration> result) {
            async(result, () -> (ProviderConfiguration) invoke("ProviderManager",
                  "retrieveProviderConfig", providerUuid));
         }

         @Override
         public void registerProvider(ProviderConfiguration config, Future<Void> result) {
            async(result, () -> voidCall("registerProvider", config));
         }

         @Override
         public void reconfigureProvider(ProviderConfiguration config, Future<Void> result) {
            async(result, () -> voidCall("reconfigureProvider", config));
         }

         @Override
         public void unregisterProvider(String providerUuid, Future<Void> result) {
            async(result, () -> voidCall("unregisterProvider", providerUuid));
         }

         @Override
         public void resetProviderContent(String providerUuid, Future<Void> result) {
            async(result, () -> voidCall("resetProviderContent", providerUuid));
         }

         private Void voidCall(String method, Object arg) {
            invoke("ProviderManager", method, arg);
            return null;
         }
      };
   }

   @Override
   public TagManager getTagManager() {
      return () -> (String) invoke("TagManager", "queryDefaultScope");
   }

   @Override
   public QueryDispatcher getQueryDispatcher() {
      return new QueryDispatcherImpl(this);
   }

   @Override
   public String toString() {
      return "inventory service client of " + url + (closed ? " (closed)" : "");
   }
}
