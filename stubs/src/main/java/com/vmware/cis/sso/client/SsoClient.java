// Stand-in: SSO client of the cis SSO library: connects to the SSO admin service and token
// service stand-in (standin.sso.SsoServer at the given URLs), trusting the trust store's
// certificates; logs in as a solution user (holder-of-key token by certificate); makes admin clients.
package com.vmware.cis.sso.client;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Servers;
import standin.sso.Crypto;
import standin.sso.SsoServer;
import standin.sso.TokenServiceClient;

public class SsoClient {

   /** Lifetime of the token a certificate login asks for. */
   private static final long LOGIN_TOKEN_LIFETIME_SEC = 7200;
   /** refresh() logs in again when the session's token has less than this left. */
   private static final long RELOGIN_MARGIN_MILLIS = 600_000;

   private final String adminServiceUrl;
   private final String stsServiceUrl;
   private final KeyStore trustStore;
   private volatile String session;
   private volatile SamlToken sessionToken;
   private volatile X509Certificate certificate;
   private volatile PrivateKey privateKey;

   public SsoClient(String adminServiceUrl, String stsServiceUrl, KeyStore trustStore)
         throws URISyntaxException {
      new URI(adminServiceUrl);
      new URI(stsServiceUrl);
      this.adminServiceUrl = adminServiceUrl;
      this.stsServiceUrl = stsServiceUrl;
      this.trustStore = trustStore;
   }

   /** Acquires a holder-of-key token for the solution user's certificate and opens an admin session. */
   public synchronized void loginUsingCertificate(X509Certificate certificate, PrivateKey privateKey)
         throws SsoClientException {
      SsoServer admin = connect();
      try {
         SecurityTokenServiceConfig config = new SecurityTokenServiceConfig(
               new SecurityTokenServiceConfig.ConnectionConfig(new URL(stsServiceUrl),
                     trustedCertificates().toArray(new X509Certificate[0]), null),
               admin.getIssuerCertificates().toArray(new X509Certificate[0]), null,
               new SecurityTokenServiceConfig.HolderOfKeyConfig(privateKey, certificate, null));
         SamlToken token = new TokenServiceClient(config).acquireTokenByCertificate(
               new TokenSpec.Builder(LOGIN_TOKEN_LIFETIME_SEC).renewable(true).createTokenSpec());
         long timestamp = System.currentTimeMillis();
         byte[] proof = Crypto.sign(privateKey, ("admin-login:" + token.getId() + ":" + timestamp)
               .getBytes(StandardCharsets.UTF_8));
         String newSession = admin.adminLogin(token, timestamp, proof);
         admin.adminLogout(session);
         this.session = newSession;
         this.sessionToken = token;
         this.certificate = certificate;
         this.privateKey = privateKey;
      } catch (SsoClientException e) {
         throw e;
      } catch (Exception e) {
         throw new SsoClientException("Login as " + (certificate == null ? null
               : certificate.getSubjectX500Principal()) + " failed: " + e.getMessage(), e);
      }
   }

   /** Ends the admin session, if any. */
   public synchronized void logout() {
      SsoServer admin = Servers.find(adminServiceUrl, SsoServer.class);
      if (admin != null) {
         admin.adminLogout(session);
      }
      session = null;
      sessionToken = null;
   }

   /**
    * Checks that the admin session is alive, and logs in again when its token is about to expire.
    *
    * @throws SsoClientException when not logged in, or the session is unknown or has expired
    */
   public synchronized void refresh() throws SsoClientException {
      if (session == null) {
         throw new SsoClientException("The SSO client is not logged in");
      }
      if (connect().adminSession(session) == null) {
         throw new SsoClientException("The SSO admin session has expired or is unknown");
      }
      if (sessionToken.getExpirationTime().getTime() - System.currentTimeMillis() < RELOGIN_MARGIN_MILLIS) {
         loginUsingCertificate(certificate, privateKey);
      }
   }

   /** An admin client that calls under this client's current session (logged in or not). */
   public AdminClient createAdminClient() throws SsoClientException {
      return new AdminClient(connect(), () -> session);
   }

   private SsoServer connect() throws SsoClientException {
      SsoServer admin = Servers.find(adminServiceUrl, SsoServer.class);
      if (admin == null) {
         throw new SsoClientException("No SSO admin service answers at " + adminServiceUrl);
      }
      if (!Crypto.isTrusted(admin.getIssuerCertificates(), trustedCertificates())) {
         throw new SsoClientException("The certificate of the SSO admin service at "
               + adminServiceUrl + " is not trusted");
      }
      return admin;
   }

   private List<X509Certificate> trustedCertificates() throws SsoClientException {
      if (trustStore == null) {
         return Collections.emptyList();
      }
      List<X509Certificate> result = new ArrayList<>();
      try {
         for (String alias : Collections.list(trustStore.aliases())) {
            Certificate certificate = trustStore.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
               result.add((X509Certificate) certificate);
            }
         }
      } catch (KeyStoreException e) {
         throw new SsoClientException("Cannot read the trust store", e);
      }
      return result;
   }

   /** Any failure of the SSO client: connection, trust, login, session. */
   public static class SsoClientException extends Exception {

      private static final long serialVersionUID = 1L;

      public SsoClientException(String message) {
         super(message);
      }

      public SsoClientException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
