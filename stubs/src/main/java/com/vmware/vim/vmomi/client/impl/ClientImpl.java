// Stand-in: vmomi client reaching the in-process server registered (standin.Servers) for its URL.
package com.vmware.vim.vmomi.client.impl;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientBinding;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpSchemeUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

import standin.Servers;
import standin.vmomi.VmomiServer;

public class ClientImpl implements Client {
   private final URI uri;
   private final HttpClientConfiguration configuration;
   private volatile boolean shutdown;

   public ClientImpl(URI uri, HttpClientConfiguration configuration) {
      this.uri = uri;
      this.configuration = configuration;
   }

   @Override
   public ClientBinding getBinding() {
      return () -> uri;
   }

   @Override
   public void shutdown() {
      shutdown = true;
   }

   /** @return a stub of the interface whose calls go to the managed object moId of the server */
   public <T> T createStub(Class<T> type, String moId) {
      Object stub = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
               if (method.getDeclaringClass() == Object.class) {
                  return objectMethod(proxy, method, args, type, moId);
               }
               return call(moId, method.getName(), args);
            });
      return type.cast(stub);
   }

   /**
    * Sends one call: finds the server of the URL, checks its certificate over https, and runs the
    * method there.
    *
    * @throws IllegalStateException when the client was shut down
    * @throws ConnectionException when no server answers at the URL
    * @throws com.vmware.vim.vmomi.client.exception.SslException when its certificate is not trusted
    */
   public Object call(String moId, String method, Object[] args) {
      if (shutdown) {
         throw new IllegalStateException("The vmomi client of " + uri + " has been shut down");
      }
      // No connection is opened: the call is run directly on the server object that Servers holds
      // for the URL, while the vmomi client sends each call over HTTP to that URL.
      VmomiServer server = Servers.find(uri.toString(), VmomiServer.class);
      if (server == null) {
         throw new ConnectionException("Connection refused: no server answers at " + uri);
      }
      // The certificate is checked here on every call by ServerTrust, where the vmomi client
      // checks it during the TLS handshake of its HTTPS connection.
      if (HttpSchemeUtils.isSecure(uri)) {
         ServerTrust.check(uri, configuration == null ? null : configuration.getHttpConfiguration(),
               server.getCertificateChain());
      }
      return server.invoke(moId, method, args);
   }

   private Object objectMethod(Object proxy, Method method, Object[] args, Class<?> type, String moId) {
      switch (method.getName()) {
      case "equals":
         return proxy == args[0];
      case "hashCode":
         return System.identityHashCode(proxy);
      default:
         return type.getSimpleName() + ":" + moId + "@" + uri;
      }
   }

   @Override
   public String toString() {
      return "vmomi client of " + uri + (shutdown ? " (shut down)" : "");
   }
}
