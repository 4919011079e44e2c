/*
 * Checks over HTTP that the filter in front of the pull endpoints lets a request through only when
 * its `session_token_vdcs` cookie holds a live session of the solution user that owns the
 * inventory service, and that it caches that principal. `ownerSession` gets a SAML token by
 * certificate from the STS and creates a session from it. `get` sends a GET with an optional
 * Cookie header and returns only the status code. Each test deletes the session it created, even
 * on failure.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vcde.common.services.authentication.SessionManager;
import com.vmware.vsphere.common.impl.PrincipalIdImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.ehcache.Cache;
import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.sso.Certificates;
import standin.sso.SsoServer;
import standin.sso.TokenRequest;

/** P7: the authentication filter in front of the pull endpoints, as the example maps it. */
class PullEndpointFilterTest {

   /**
    * The provider id is not the example's own, so a request that passes the filter ends in the
    * handler's 404, not a feed.
    */
   private static final String ATOM = "/pullprovider/atom?providerId=p7-other";
   /**
    * The component `p7` and an empty `opaque` also make the handler answer 404 once the filter
    * lets the request through.
    */
   private static final String N2R = "/pullprovider/atom/n2r?componentId=p7&bindingClass=x&resourceId=r&generation=1&opaque=";

   /** A session of the inventory service's owner (a solution user), as its login creates it. */
   private static char[] ownerSession() throws Exception {
      // A path prefix: the certificate comes from `owner + ".crt"` and the signing key from `owner
      // + ".key"`.
      String owner = "seed/sso/vpxd-extension-machine-0001";
      X509Certificate certificate = Certificates.readCertificates(Path.of(owner + ".crt")).get(0);
      TokenRequest request = new TokenRequest(TokenRequest.Operation.BY_CERTIFICATE, certificate, null, null, null,
            true, true, 600, null).sign(Certificates.readPrivateKey(Path.of(owner + ".key")));
      // `create` turns the STS answer, wrapped as a SAML invocation context, into a session id,
      // which the tests send as the cookie value.
      return Example.bean(SessionManager.class).create(new InvocationContext(
            SessionsTest.saml(Servers.find(SessionsTest.STS, SsoServer.class).handle(request))));
   }

   private static int get(String path, String cookie) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(Example.url(path)).openConnection();
      if (cookie != null) {
         connection.setRequestProperty("Cookie", cookie);
      }
      // `getResponseCode` sends the request; the body is never read.
      return connection.getResponseCode();
   }

   @Test
   void sessionOfTheInventoryServiceOwnerPassesAndIsCached() throws Exception {
      @SuppressWarnings("unchecked")
      Cache<Object, Object> cache = Example.context().getBean("authenticationCache", Cache.class);
      PrincipalIdImpl owner = new PrincipalIdImpl("vpxd-extension-machine-0001", "vsphere.local");
      // Clearing the principal first means the later `cache.get` can only succeed if this request
      // filled the cache.
      cache.remove(owner);
      char[] session = ownerSession();
      try {
         // Passed: the handlers answer an unknown provider or component
         assertEquals(404, get(ATOM, "session_token_vdcs=" + new String(session)));
         // After the first request passes, the cache maps the owner's principal to an equal key.
         assertEquals(owner, cache.get(owner));
         // The session cookie comes second in the header, so the filter must find it among other
         // cookies.
         assertEquals(404, get(N2R, "other=1; session_token_vdcs=" + new String(session)));
      } finally {
         Example.bean(SessionManager.class).delete(new InvocationContext(SessionsTest.session(session)));
      }
   }

   @Test
   void noCookieUnknownSessionOrAnotherUserGet401() throws Exception {
      SessionManager sessions = Example.bean(SessionManager.class);
      // A live session of an ordinary user, not the owner, for the last two rejection cases.
      char[] alice = sessions.create(new InvocationContext(SessionsTest.saml(SessionsTest.login("alice@corp.example.com", "alice!23", 600))));
      try {
         for (String path : new String[] { ATOM, N2R }) {
            // Rejected in order: no cookie, a valid session under another cookie name, an unknown
            // session, and a valid session of a user who is not the owner.
            assertEquals(401, get(path, null));
            assertEquals(401, get(path, "session_token_other=" + new String(alice)));
            assertEquals(401, get(path, "session_token_vdcs=no-such-session"));
            assertEquals(401, get(path, "session_token_vdcs=" + new String(alice)));
         }
         // A rejected user's principal is never written to the cache.
         assertNull(Example.context().getBean("authenticationCache", Cache.class)
               .get(new PrincipalIdImpl("alice", "corp.example.com")));
      } finally {
         sessions.delete(new InvocationContext(SessionsTest.session(alice)));
      }
   }
}
