/*
 * Runs the session manager end to end against the example's beans. A user's SAML token from the
 * SSO server creates a session, and its id then drives session lookup, callback authentication,
 * the security-context interceptor and act-as token retrieval until the session is deleted. A
 * second test covers the failures for an unknown session id, an expired token and an unknown
 * server GUID. A third wires its own SessionManagerImpl from a properties file with small limits
 * and timeouts, then checks count limits, the idle cleaner and absolute expiry in real time. The
 * helpers turn a token or id into an execution context and a callback into a future.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.SettableFuture;
import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vapi.security.AuthenticationHandler.AuthenticationResult;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.common.services.authentication.SecurityContextInterceptorProvider;
import com.vmware.vcde.common.services.authentication.SessionManager;
import com.vmware.vcde.common.services.authentication.SessionManagerImpl;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.concurrent.impl.BackgroundExecutorServiceImpl;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.impl.PrincipalIdImpl;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.common.sessions.SessionStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.sso.SsoServer;

/** S6: vAPI sessions of users, their authentication, security context and act-as tokens. */
class SessionsTest {

   /**
    * Key under which Servers must hold the local SSO server; login fails unless it is registered
    * there.
    */
   static final String STS = "https://vc.example.local/sts/STSService/vsphere.local";
   /**
    * GUID handed to getActAsToken as the local server; the first test expects it to give the same
    * token as asking with the session alone.
    */
   static final String LOCAL_VC = "0a1b2c3d-0000-4000-8000-00000000a001";

   /** A user's token from the SSO stand-in, as a user's own login gives it. */
   static SamlToken login(String upn, String password, long lifetimeSec) throws Exception {
      // A lifetime of 0 gives a token that is already past expiry after a few milliseconds, which
      // the second test uses.
      return Servers.find(STS, SsoServer.class).acquireTokenByPassword(upn, password, lifetimeSec, null);
   }

   /**
    * A caller authenticating with a token presents this SAML security context, with no application
    * context.
    */
   static ExecutionContext saml(SamlToken token) {
      return new ExecutionContext(null, SecurityContextFactory.createSamlSecurityContext(token, null));
   }

   /**
    * Carries only the session id, so a call made with it is resolved through the session store
    * rather than a token.
    */
   static ExecutionContext session(char[] id) {
      return new ExecutionContext(null, SecurityContextFactory.createSessionSecurityContext(id));
   }

   @Test
   void sessionOfAUserThroughTheContext() throws Exception {
      SessionManager sessions = Example.bean(SessionManager.class);
      ExecutionContext saml = saml(login("alice@corp.example.com", "alice!23", 600));
      // Taken before create so that every time the session records must be at or after it.
      long before = System.currentTimeMillis();
      char[] id = sessions.create(new InvocationContext(saml));
      SamlToken actAs = sessions.getActAsToken(new String(id));
      // With an absolute timeout A, the act-as expiry must be at least before + A - 1000 ms, a
      // second of slack; a missing setting reads as 0 and leaves only the slack.
      long absolute = Example.bean(ConfigurationService.class).getLong("sessionManager.absoluteTimeout", 0);
      assertTrue(actAs.getExpirationTime().getTime() >= before + absolute - 1000);

      ExecutionContext session = session(id);
      SessionTypes.Info info = sessions.get(new InvocationContext(session));
      // Session info reports the user as domain backslash name, while the principal read below
      // carries the bare name.
      assertEquals("corp.example.com\\alice", info.getUser());
      assertTrue(info.getCreatedTime().getTimeInMillis() >= before);
      assertTrue(info.getLastAccessedTime().compareTo(info.getCreatedTime()) >= 0);
      assertEquals("alice", sessions.getSessionAndUpdateAccess(id).getPrincipalId().getName());

      // authenticate answers through a callback; the future blocks get() until setResult or
      // setError runs and wraps an error in ExecutionException.
      SettableFuture<AuthenticationResult> authn = SettableFuture.create();
      Example.bean(AuthenticationHandler.class).authenticate(session.retrieveSecurityContext(), handle(authn));
      assertEquals(new PrincipalIdImpl("alice", "corp.example.com"), authn.get().getUser());
      // The authentication result also carries the user's groups, here including the system
      // domain's Administrators group.
      assertTrue(authn.get().getGroups().contains(new PrincipalIdImpl("Administrators", "vsphere.local")));

      // Filled by the recorder with the holder's user and groups as seen inside each intercepted
      // call.
      List<String> seen = new ArrayList<>();
      SecurityContextInterceptorProvider interceptor = interceptor(seen);
      interceptor.invoke("s", "o", null, saml, null);
      interceptor.invoke("s", "o", null, session, null);
      assertEquals(2, seen.size());
      // Token and session callers of the same user must leave identical user and group text in the
      // holder.
      assertEquals(seen.get(0), seen.get(1));
      assertTrue(seen.get(0).startsWith("corp.example.com\\alice ["), seen.get(0));
      assertTrue(seen.get(0).contains("vsphere.local\\Administrators"), seen.get(0));
      // After invoke returns the holder is empty again, so no principal stays on this thread for
      // the next call.
      assertNull(SecurityContextHolder.getPrincipalId());

      AuthenticationUtil util = Example.bean(AuthenticationUtil.class);
      // A session caller gets back the very token stored at create, the same object for the local
      // GUID too.
      assertSame(actAs, util.getActAsToken(session));
      assertSame(actAs, util.getActAsToken(session, LOCAL_VC));
      // A token caller gets a newly issued act-as token for that user, bound to a confirmation
      // certificate.
      SamlToken fromSaml = util.getActAsToken(saml);
      assertEquals("alice", fromSaml.getSubject().getName());
      assertNotNull(fromSaml.getConfirmationCertificate());
      // Resolves the second server's GUID from its host name; an act-as token for that GUID is
      // then issued by that server's STS.
      String remote = Example.bean(CloudLookupManager.class).getVcServerGuid("vc2.example.local", null, fromSaml);
      SamlToken remoteToken = util.getActAsToken(saml, remote);
      assertEquals("https://vc2.example.local/sts/STSService/vsphere.local", remoteToken.getIssuer());
      assertEquals("alice", remoteToken.getSubject().getName());

      sessions.delete(new InvocationContext(session));
      // After delete the id no longer resolves, so later calls with it find no session.
      assertNull(sessions.getSessionAndUpdateAccess(id));
   }

   @Test
   void unknownSessionsExpiredTokensAndUnknownServers() throws Exception {
      char[] unknown = "no-such-session".toCharArray();
      SettableFuture<AuthenticationResult> authn = SettableFuture.create();
      // An unknown id is refused through setError, so the Unauthenticated error arrives as the
      // cause of the ExecutionException from get().
      Example.bean(AuthenticationHandler.class).authenticate(session(unknown).retrieveSecurityContext(), handle(authn));
      assertInstanceOf(Unauthenticated.class, assertThrows(ExecutionException.class, authn::get).getCause());

      // A caller of an unknown session finds no principal of an earlier call left in the holder.
      List<String> seen = new ArrayList<>();
      // Preset so that the recorded "null []" shows the interceptor cleared the holder: a null
      // username and an empty group list.
      SecurityContextHolder.setPrincipalId(new PrincipalIdImpl("earlier", "vsphere.local"));
      interceptor(seen).invoke("s", "o", null, session(unknown), null);
      assertEquals(List.of("null []"), seen);

      AuthenticationUtil util = Example.bean(AuthenticationUtil.class);
      assertThrows(Unauthenticated.class, () -> util.getActAsToken(session(unknown)));
      SamlToken expired = login("bob@localos", "bob!23", 0);
      // The 5 ms sleep puts the zero-lifetime token surely past its expiry.
      Thread.sleep(5);
      assertThrows(Unauthenticated.class, () -> util.getActAsToken(saml(expired)));
      SamlToken bob = login("bob@localos", "bob!23", 600);
      // The token is valid here, so an unknown GUID gives InternalServerError instead of
      // Unauthenticated.
      assertThrows(InternalServerError.class, () -> util.getActAsToken(saml(bob), "no-such-guid"));
   }

   @Test
   void limitsIdleTimeoutExpiryAndCleaner() throws Exception {
      // The timing below reads these as milliseconds: idle 600, absolute 2000, cleaner every 100,
      // at most 2 sessions in all and 1 per user.
      Path settings = Path.of("target/sessions-test.properties");
      Files.writeString(settings, "sessionManager.idleTimeout=600\nsessionManager.absoluteTimeout=2000\n"
            + "sessionManager.cleanerFrequency=100\nsessionManager.maxSessionCount=2\n"
            + "sessionManager.maxUserSessionCount=1\n");
      // A store of its own, so the session count checked later holds only this test's sessions.
      SessionStore store = new SessionStore();
      // One background thread runs the cleaner; it is the executor shut down in the finally block.
      BackgroundExecutorServiceImpl executor = new BackgroundExecutorServiceImpl(1);
      SessionManagerImpl sessions = new SessionManagerImpl();
      sessions.setSessionStore(store);
      sessions.setConfigurationService(new ConfigurationService(settings.toString()));
      sessions.setSecurityTokenManager(Example.bean(SecurityTokenManager.class));
      sessions.setBackgroundExecutorService(executor);
      // Called after every collaborator is set, so the manager starts with this configuration,
      // store and executor.
      sessions.init();
      try {
         InvocationContext alice = new InvocationContext(saml(login("alice@corp.example.com", "alice!23", 600)));
         char[] kept = sessions.create(alice);
         // A second session for the same user meets the per-user limit of 1; the message gives the
         // limit and the current count.
         assertLimit(sessions, alice, "The number of sessions of corp.example.com\\alice reached its limit of 1 (now 1).");
         // A second user brings the total to 2, so the third user below is refused with the
         // overall limit message.
         char[] idle = sessions.create(new InvocationContext(saml(login("bob@localos", "bob!23", 600))));
         assertLimit(sessions, new InvocationContext(saml(login("Administrator@vsphere.local", "Admin!23", 600))),
               "The number of sessions reached its limit of 2 (now 2).");

         // Kept alive by use while the other one idles past the idle timeout; the cleaner drops it.
         for (int i = 0; i < 6; i++) {
            // Six sleeps of 150 ms add up to 900 ms, past the 600 ms idle timeout; each access
            // renews the kept session, while the other keeps its creation time as last access and
            // the cleaner drops it, leaving one session in the store.
            Thread.sleep(150);
            assertNotNull(sessions.getSessionAndUpdateAccess(kept));
         }
         assertNull(sessions.getSessionAndUpdateAccess(idle));
         assertEquals(1, store.getSessionCount());

         // Use does not keep it past its absolute timeout (the expiry of its act-as token).
         long expiry = sessions.getActAsToken(new String(kept)).getExpirationTime().getTime();
         while (System.currentTimeMillis() <= expiry) {
            assertNotNull(sessions.getSessionAndUpdateAccess(kept));
            Thread.sleep(100);
         }
         assertNull(sessions.getSessionAndUpdateAccess(kept));
      } finally {
         // Stops the cleaner thread even when an assertion fails.
         executor.shutdownNow();
      }
   }

   /**
    * Only the first message's default text is compared, and the error must be ServiceUnavailable.
    */
   private static void assertLimit(SessionManager sessions, InvocationContext caller, String message) {
      Error error = assertThrows(ServiceUnavailable.class, () -> sessions.create(caller));
      assertEquals(message, error.getMessages().get(0).getDefaultMessage());
   }

   /** An interceptor around a provider that records the holder's user and groups at each call. */
   private static SecurityContextInterceptorProvider interceptor(List<String> seen) throws Exception {
      // The recorder ignores its input and never completes the handle; all it does is append the
      // holder's username and group names.
      ApiProvider recorder = (String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<com.vmware.vapi.core.MethodResult> handle) -> seen
                  .add(SecurityContextHolder.getUsername() + " " + SecurityContextHolder.getGroupNames());
      SecurityContextInterceptorProvider interceptor = new SecurityContextInterceptorProvider(recorder);
      // Fills the interceptor's injected fields from the example's application context before it
      // is used.
      Example.context().getAutowireCapableBeanFactory().autowireBean(interceptor);
      return interceptor;
   }

   private static <T> AsyncHandle<T> handle(SettableFuture<T> future) {
      // Progress updates are dropped; only the result or the error completes the future.
      return new AsyncHandle<T>() {
         @Override
         public void updateProgress(DataValue progress) {
         }

         @Override
         public void setResult(T result) {
            future.set(result);
         }

         @Override
         public void setError(RuntimeException error) {
            future.setException(error);
         }
      };
   }
}
