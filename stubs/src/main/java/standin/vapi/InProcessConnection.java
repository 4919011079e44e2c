// Stand-in infrastructure: the vAPI connection of ProtocolFactory. Instead of HTTP it hands each
// call to the server stand-in registered in standin.Servers for the connection's URL, after
// doing what the wire would: a SAML token travels as its XML (the server sees a token parsed
// from it) and its private key stays here, replaced by a signature of the request.
package standin.vapi;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import standin.Servers;
import standin.sso.Crypto;

public final class InProcessConnection implements ProtocolConnection {
   /** Wire property: the holder-of-key signature of {@link #requestDigest}. */
   public static final String SIGNATURE = "signature";
   /** Wire property: when the request was signed (epoch milliseconds, a Long). */
   public static final String TIMESTAMP = "timestamp";

   private final String url;
   private final Executor executor;
   private volatile boolean disconnected;

   /** @param executor runs the calls; null runs them on the calling thread */
   public InProcessConnection(String url, Executor executor) {
      this.url = url;
      this.executor = executor;
   }

   @Override
   public ApiProvider getApiProvider() {
      return this::send;
   }

   @Override
   public void disconnect() {
      disconnected = true;
   }

   @Override
   public String toString() {
      return "connection to " + url + (disconnected ? " (closed)" : "");
   }

   /** What a holder-of-key client signs: service, operation, time and input of the request. */
   public static byte[] requestDigest(String serviceId, String operationId, long timestamp,
         DataValue input) {
      String request = serviceId + "\n" + operationId + "\n" + timestamp + "\n" + input;
      return Crypto.sha256(request.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Reaching the server comes first, on the caller's thread: a closed connection, or a URL where
    * no server answers, throws ServiceUnavailable at once. What the server answers comes through
    * the handle.
    */
   private void send(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> handle) {
      if (disconnected) {
         throw Errors.error(ServiceUnavailable.class, "vapi.connection.closed",
               "The connection to " + url + " is closed");
      }
      ApiProvider server = Servers.find(url, ApiProvider.class);
      if (server == null) {
         throw Errors.error(ServiceUnavailable.class, "vapi.connection.refused",
               "No vAPI server answers at " + url);
      }
      Runnable call = () -> {
         try {
            ExecutionContext wire;
            try {
               wire = new ExecutionContext(ctx.retrieveApplicationData(),
                     toWire(ctx.retrieveSecurityContext(), serviceId, operationId, input));
            } catch (InvalidTokenException e) {
               handle.setResult(Errors.result(Errors.error(Unauthenticated.class,
                     "vapi.security.authentication.invalid", e.getMessage())));
               return;
            }
            server.invoke(serviceId, operationId, input, wire, handle);
         } catch (RuntimeException e) {
            handle.setError(e);
         }
      };
      if (executor == null) {
         call.run();
      } else {
         try {
            executor.execute(call);
         } catch (RejectedExecutionException e) {
            handle.setError(e);
         }
      }
   }

   private static ExecutionContext.SecurityContext toWire(ExecutionContext.SecurityContext sc,
         String serviceId, String operationId, DataValue input) throws InvalidTokenException {
      if (sc == null) {
         return null;
      }
      Map<String, Object> wire = new HashMap<>(sc.getAllProperties());
      wire.remove(SecurityContextFactory.PRIVATE_KEY);
      Object token = sc.getProperty(SecurityContextFactory.SAML_TOKEN);
      if (token instanceof SamlToken) {
         wire.put(SecurityContextFactory.SAML_TOKEN, new SamlTokenImpl(((SamlToken) token).toXml()));
         Object key = sc.getProperty(SecurityContextFactory.PRIVATE_KEY);
         if (key instanceof PrivateKey) {
            long now = System.currentTimeMillis();
            wire.put(TIMESTAMP, now);
            wire.put(SIGNATURE, Crypto.sign((PrivateKey) key,
                  requestDigest(serviceId, operationId, now, input)));
         }
      }
      Object sessionId = sc.getProperty(SecurityContextFactory.SESSION_ID);
      if (sessionId instanceof char[]) {
         wire.put(SecurityContextFactory.SESSION_ID, new String((char[]) sessionId));
      }
      return new MapSecurityContext(wire);
   }
}
