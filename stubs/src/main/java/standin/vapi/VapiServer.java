// Stand-in infrastructure: base of the in-process vAPI server stand-ins (authorization service,
// data service). It authenticates each call, dispatches it to a handler method and answers
// with its output or its vAPI error.
package standin.vapi;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.sso.Certificates;
import standin.sso.Crypto;

/**
 * Authentication: a SAML context must hold a holder-of-key token signed by a trusted token
 * service, valid now (within the clock tolerance), with the request signed by the token's
 * confirmation key; a session context must name a live session of this server. Anything else is
 * answered com.vmware.vapi.std.errors.unauthenticated.
 *
 * <p>Handlers: for service id S, a handler object's public method whose snake-cased name is the
 * operation id; its first parameter may be a {@link Caller}, the others take the input fields in
 * order. Its return value is the output; a vAPI error it throws is the error answered.
 *
 * <p>Seed lines common to the servers (words separated by blanks, # starts a comment):
 * {@code trust <pem file>} (certificates of trusted token services, relative to the seed file),
 * {@code clock-tolerance <seconds>} (default 60), {@code session-idle <seconds>} (default 1800).
 */
public abstract class VapiServer implements ApiProvider {
   /** How old a signed request may be, on top of the clock tolerance. */
   private static final long REQUEST_MAX_AGE_MS = 10 * 60 * 1000;

   /** Who made a call: the token's or the session's subject and groups. */
   public static final class Caller {
      private final PrincipalId subject;
      private final List<PrincipalId> groups;
      private final String sessionId;

      Caller(PrincipalId subject, List<PrincipalId> groups, String sessionId) {
         this.subject = subject;
         this.groups = groups;
         this.sessionId = sessionId;
      }

      public PrincipalId getSubject() {
         return subject;
      }

      public List<PrincipalId> getGroups() {
         return groups;
      }

      /** @return the session the call came with, or null for a call with a token */
      public String getSessionId() {
         return sessionId;
      }
   }

   private final Map<String, Object> services = new ConcurrentHashMap<>();
   private final List<X509Certificate> trustedSigners = new CopyOnWriteArrayList<>();
   private volatile long clockToleranceSec = 60;
   protected final Sessions sessions = new Sessions(1800 * 1000L);

   protected void addService(String serviceId, Object handler) {
      services.put(serviceId, handler);
   }

   /** The non-blank, non-comment lines of the seed file, split into words. */
   protected static List<String[]> readSeed(Path seed) {
      List<String[]> lines = new ArrayList<>();
      try {
         for (String line : Files.readAllLines(seed)) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!text.isEmpty()) {
               lines.add(text.split("\\s+"));
            }
         }
      } catch (IOException e) {
         throw new IllegalStateException("Cannot read the seed file " + seed, e);
      }
      return lines;
   }

   /** @return whether the line was one of the common settings (and applied) */
   protected boolean commonSetting(Path seed, String[] words) {
      switch (words[0]) {
      case "trust":
         try {
            trustedSigners.addAll(Certificates.readCertificates(seed.resolveSibling(words[1])));
         } catch (IOException e) {
            throw new IllegalStateException("Cannot read the certificates " + words[1], e);
         }
         return true;
      case "clock-tolerance":
         clockToleranceSec = Long.parseLong(words[1]);
         return true;
      case "session-idle":
         sessions.setIdleMillis(Long.parseLong(words[1]) * 1000);
         return true;
      default:
         return false;
      }
   }

   protected static <T extends com.vmware.vapi.std.errors.Error> T error(Class<T> type, String text) {
      return Errors.error(type, "standin." + DataConverter.snake(type.getSimpleName()), text);
   }

   protected static InvalidArgument invalid(String text) {
      return error(InvalidArgument.class, text);
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      MethodResult result;
      try {
         Caller caller = authenticate(serviceId, operationId, input, ctx.retrieveSecurityContext());
         result = MethodResult.newResult(dispatch(serviceId, operationId, (StructValue) input, caller));
      } catch (com.vmware.vapi.std.errors.Error e) {
         result = Errors.result(e);
      } catch (RuntimeException e) {
         result = Errors.result(error(InternalServerError.class, String.valueOf(e)));
      }
      asyncHandle.setResult(result);
   }

   private DataValue dispatch(String serviceId, String operationId, StructValue input, Caller caller) {
      Object handler = services.get(serviceId);
      Method method = null;
      if (handler != null) {
         for (Method candidate : handler.getClass().getMethods()) {
            if (candidate.getDeclaringClass() != Object.class
                  && DataConverter.snake(candidate.getName()).equals(operationId)) {
               method = candidate;
            }
         }
      }
      if (method == null) {
         throw error(OperationNotFound.class, "No operation " + operationId + " of " + serviceId);
      }
      List<DataValue> fields = new ArrayList<>(input.getFields().values());
      java.lang.reflect.Type[] types = method.getGenericParameterTypes();
      boolean withCaller = types.length > 0 && types[0] == Caller.class;
      int offset = withCaller ? 1 : 0;
      if (types.length - offset != fields.size()) {
         throw invalid(serviceId + "." + operationId + " takes " + (types.length - offset)
               + " arguments, not " + fields.size());
      }
      Object[] args = new Object[types.length];
      if (withCaller) {
         args[0] = caller;
      }
      for (int i = offset; i < types.length; i++) {
         try {
            args[i] = DataConverter.fromValue(fields.get(i - offset), types[i]);
         } catch (RuntimeException e) {
            throw invalid("Argument " + (i - offset + 1) + " of " + operationId + ": " + e.getMessage());
         }
      }
      try {
         method.setAccessible(true);
         return DataConverter.toValue(method.invoke(handler, args), method.getGenericReturnType());
      } catch (InvocationTargetException e) {
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
         }
         throw new IllegalStateException(e.getCause());
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   private Caller authenticate(String serviceId, String operationId, DataValue input,
         ExecutionContext.SecurityContext sc) {
      if (sc == null) {
         throw unauthenticated("The call carries no security context");
      }
      Object scheme = sc.getProperty(SecurityContextFactory.AUTHN_SCHEME_ID);
      if (SecurityContextFactory.SESSION_SCHEME_ID.equals(scheme)) {
         Object id = sc.getProperty(SecurityContextFactory.SESSION_ID);
         Sessions.Session session = sessions.touch(id == null ? null : String.valueOf(id));
         if (session == null) {
            throw unauthenticated("No session of that id (unknown, ended or idle too long)");
         }
         return new Caller(session.getSubject(), session.getGroups(), session.getId());
      }
      if (!SecurityContextFactory.SAML_SCHEME_ID.equals(scheme)) {
         throw unauthenticated("Unsupported authentication scheme " + scheme);
      }
      Object presented = sc.getProperty(SecurityContextFactory.SAML_TOKEN);
      if (!(presented instanceof SamlToken)) {
         throw unauthenticated("The call carries no SAML token");
      }
      SamlTokenImpl token;
      try {
         token = presented instanceof SamlTokenImpl ? (SamlTokenImpl) presented
               : new SamlTokenImpl(((SamlToken) presented).toXml());
         token.verifySignature(trustedSigners);
         token.checkTime(clockToleranceSec);
      } catch (InvalidTokenException e) {
         throw unauthenticated(e.getMessage());
      }
      X509Certificate holderKey = token.getConfirmationCertificate();
      if (holderKey == null) {
         throw unauthenticated("A holder-of-key token is required, not a bearer token");
      }
      Object signature = sc.getProperty(InProcessConnection.SIGNATURE);
      Object timestamp = sc.getProperty(InProcessConnection.TIMESTAMP);
      if (!(signature instanceof byte[]) || !(timestamp instanceof Long)) {
         throw unauthenticated("The request is not signed with the token's key");
      }
      long age = Math.abs(System.currentTimeMillis() - (Long) timestamp);
      if (age > REQUEST_MAX_AGE_MS + clockToleranceSec * 1000) {
         throw unauthenticated("The signed request is too old");
      }
      if (!Crypto.verify(holderKey, InProcessConnection.requestDigest(serviceId, operationId,
            (Long) timestamp, input), (byte[]) signature)) {
         throw unauthenticated("The request signature was not made with the token's key");
      }
      return new Caller(token.getSubject(), token.getGroupList(), null);
   }

   private static Unauthenticated unauthenticated(String text) {
      return error(Unauthenticated.class, text);
   }

   /** For services whose operation needs a token login, not a session. */
   protected static void requireToken(Caller caller) {
      if (caller.getSessionId() != null) {
         throw unauthenticated("This operation needs a SAML token, not a session");
      }
   }

   /** For operations that act on the caller's session. */
   protected static void requireSession(Caller caller) {
      if (caller.getSessionId() == null) {
         throw unauthenticated("This operation needs a session");
      }
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + Arrays.asList(services.keySet().toArray());
   }
}
