/*
 * Issues SAML tokens for the solution user held by the injected SolutionUserStore, and turns them
 * into vAPI security contexts, SignInfo objects and logins. Every token request first runs
 * initializeIfRequired, which builds the shared ClientHelper once, under double-checked locking,
 * from the SSO server's issuer certificates and the X.509 certificates in the trust store. The
 * solution token is cached under the solution user's owner id and replaced with a fresh two-hour
 * token once its remaining life is no longer than the caller asks for. Delegated tokens are
 * derived from that cached token unless a user token is passed in. Checked token-service
 * exceptions are logged and rethrown as TokenProviderException.
 */
package com.vmware.vcde.common.services.sso.impl;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vcde.common.services.lookup.AutoCloseableSsoAdminClient;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.ClientHelper;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.common.services.sso.SolutionUserStore;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.ehcache.Cache;
import org.springframework.beans.factory.annotation.Autowired;

public class SecurityTokenManagerImpl implements SecurityTokenManager {

   private final Logger logger = LoggerHelper.getLogger(SecurityTokenManagerImpl.class.getName());
   /**
    * Holds the current solution token, keyed by the solution user's owner id; it is written only
    * by getToken.
    */
   private Cache<Object, Object> cache;
   private SolutionUserStore solutionUser;
   @Autowired
   private LookupManager lookupManager;
   @Autowired
   private VSphereKeyStore vSphereKeyStore;
   /**
    * Stays null until initializeIfRequired succeeds. It is volatile so the unlocked first check in
    * initializeIfRequired sees a fully built helper.
    */
   private volatile ClientHelper clientHelper;

   @Override
   public SamlToken getToken() throws TokenProviderException {
      return getToken(DEFAULT_TOKEN_GUARANTEED_LIFE_SECS);
   }

   @Override
   public SamlToken getToken(int durationSeconds) throws TokenProviderException {
      initializeIfRequired();
      try {
         String cacheKey = solutionUser.getOwnerId();
         Object value = cache.get(cacheKey);
         if (value != null) {
            SamlToken token = (SamlToken) value;
            // Remaining life in whole seconds, truncated by integer division; an expired token
            // gives a negative value and is always replaced.
            long actualDurationSeconds = (token.getExpirationTime().getTime() - new Date().getTime()) / 1000;
            // Reuse the cached token if it stays valid longer than requested
            if (actualDurationSeconds > durationSeconds) {
               return token;
            }
         }

         // The requested duration only decides whether the cached token is reused. Every fresh
         // token is asked for with 7200 seconds (two hours) of life.
         int maxLifeTime = 60 * 60 * 2;
         SamlToken newToken = clientHelper.acquireTokenByCertificate(maxLifeTime);
         // Overwrites any older token for the same owner id, so later calls reuse this one.
         cache.put(cacheKey, newToken);
         return newToken;
      } catch (InvalidTokenException e) {
         logger.error(e, "Unable to acquire solution user token for subject {0}",
               new Object[] { solutionUser.getCertificate().getSubjectDN() });
         throw new TokenProviderException(e);
      } catch (TokenRequestRejectedException e) {
         logger.error(e, "Unable to acquire solution user token for subject {0}",
               new Object[] { solutionUser.getCertificate().getSubjectDN() });
         throw new TokenProviderException(e);
      } catch (CertificateValidationException e) {
         // Certificate validation failures are logged at fatal level, unlike the other two
         // failures, which are logged as errors.
         logger.fatal(e, "Unable to acquire solution user token for subject {0}",
               new Object[] { solutionUser.getCertificate().getSubjectDN() });
         throw new TokenProviderException(e);
      }
   }

   @Override
   public SamlToken getActAsToken(SamlToken actAs) throws TokenProviderException {
      return getActAsToken(actAs, DEFAULT_TOKEN_LIFETIME_SECS);
   }

   @Override
   public SamlToken getActAsToken(SamlToken actAs, long durationSeconds) throws TokenProviderException {
      initializeIfRequired();
      try {
         // An empty array places no audience restriction on the act-as token.
         String[] audienceRestrictions = new String[] { };
         // The solution user's certificate and private key act as the holder-of-key for the token
         // issued on behalf of the subject of actAs.
         return clientHelper.acquireActAsToken(actAs, solutionUser.getCertificate(), solutionUser.getPrivateKey(),
               audienceRestrictions, durationSeconds);
      } catch (InvalidTokenException e) {
         logger.error(e, "Unable to acquire act as token for subject {0}@{1}",
               new Object[] { actAs.getSubject().getName(), actAs.getSubject().getDomain() });
         throw new TokenProviderException(e);
      } catch (TokenRequestRejectedException e) {
         logger.error(e, "Unable to acquire act as token for subject {0}@{1}",
               new Object[] { actAs.getSubject().getName(), actAs.getSubject().getDomain() });
         throw new TokenProviderException(e);
      } catch (CertificateValidationException e) {
         logger.error(e, "Unable to acquire act as token for subject {0}@{1}",
                 new Object[] { actAs.getSubject().getName(), actAs.getSubject().getDomain() });
         throw new TokenProviderException(e);
      }
   }

   /**
    * Delegates renewal to the shared ClientHelper; any of the three checked token-service failures
    * is logged with the token's subject and wrapped.
    */
   @Override public SamlToken renewToken(SamlToken token, long lifetimeSec) throws TokenProviderException {
      initializeIfRequired();

      try {
         return clientHelper.renewToken(token, lifetimeSec);
      } catch (InvalidTokenException | TokenRequestRejectedException | CertificateValidationException e) {
         logger.error(e, "Unable to renew ActAs token for subject {0}@{1}",
                 new Object[] { token.getSubject().getName(), token.getSubject().getDomain() });
         throw new TokenProviderException(e);
      }
   }

   @Override
   public SamlToken getDelegatedToken(String delegateTo) throws TokenProviderException {
      String[] audienceRestrictions = new String[] {};
      return getDelegatedToken(delegateTo, audienceRestrictions, DEFAULT_TOKEN_LIFETIME_SECS);
   }

   @Override
   public SamlToken getDelegatedToken(String delegateTo, SamlToken userToken) throws TokenProviderException {
      String[] audienceRestrictions = new String[] {};
      return getDelegatedToken(delegateTo, audienceRestrictions, DEFAULT_TOKEN_LIFETIME_SECS,
            userToken);
   }

   @Override
   public SamlToken getDelegatedToken(String delegateTo, String[] audienceRestrictions,
         int durationSeconds) throws TokenProviderException {
      // Without a user token, the cached solution token from getToken() is delegated. getToken()
      // initializes the helper itself and may fetch a new token first.
      return getDelegatedToken(delegateTo, audienceRestrictions, durationSeconds, getToken());
   }

   /**
    * All public delegation overloads end here; the two short public forms pass an empty audience
    * list and DEFAULT_TOKEN_LIFETIME_SECS.
    */
   private SamlToken getDelegatedToken(String delegateTo, String[] audienceRestrictions,
         int durationSeconds, SamlToken userToken)
         throws TokenProviderException {
      initializeIfRequired();
      try {
         return clientHelper.acquireDelegatedToken(userToken, delegateTo, audienceRestrictions,
               durationSeconds);
      } catch (InvalidTokenException e) {
         logger.error(e, "Unable to acquire delegate token for identity {0}", new Object[]{delegateTo});
         throw new TokenProviderException(e);
      } catch (TokenRequestRejectedException e) {
         logger.error(e, "Unable to acquire delegate token for identity {0}", new Object[] { delegateTo });
         throw new TokenProviderException(e);
      } catch (CertificateValidationException e) {
         logger.error(e, "Unable to acquire delegate token for identity {0}", new Object[] { delegateTo });
         throw new TokenProviderException(e);
      }
   }

   @Override
   public ExecutionContext.SecurityContext getSolutionSecurityContext() throws TokenProviderException {
      // Pairs the cached or freshly fetched solution token with the solution user's key, so the
      // context can sign requests as the solution.
      SamlToken token = getToken();
      PrivateKey key = solutionUser.getPrivateKey();
      return SecurityContextFactory.createSamlSecurityContext(token, key);
   }

   @Override
   public ExecutionContext.SecurityContext getUserSecurityContext(SamlToken actAsToken) {
      PrivateKey key = solutionUser.getPrivateKey();
      return SecurityContextFactory.createSamlSecurityContext(actAsToken, key);
   }

   @Override
   public void loginAsSolution(Client client) throws TokenProviderException, ClientException {
      // A null query client is silently skipped, whereas the SsoClient overload below rejects null
      // with IllegalArgumentException.
      if (client != null) {
         client.getAuthenticationManager().loginBySamlToken(getToken(), solutionUser.getPrivateKey());
      }
   }

   @Override
   public void loginAsSolution(SsoClient client) throws SsoClient.SsoClientException {
      if (client != null) {
         // Logs in with the certificate and key directly, so no SAML token is fetched and the
         // helper is not initialized.
         client.loginUsingCertificate(solutionUser.getCertificate(), solutionUser.getPrivateKey());
      } else {
         throw new IllegalArgumentException("SsoClient is null");
      }
   }

   @Override
   public SignInfo getSignInfo() {
      // getSignInfo declares no checked exception, so the TokenProviderException that getToken()
      // can throw propagates unchecked.
      return new SignInfoImpl(solutionUser.getPrivateKey(), getToken());

   }

   @Override
   public SignInfo getSignInfo(SamlToken token) {
      // The assert runs only when assertions are enabled; otherwise a null token goes straight
      // into SignInfoImpl.
      assert token != null;
      return new SignInfoImpl(solutionUser.getPrivateKey(), token);
   }

   /**
    * Builds the shared ClientHelper on first use. After a failure, clientHelper stays null, so the
    * next token call tries again.
    */
   private void initializeIfRequired() throws TokenProviderException {
      // Fast path without locking once the helper exists.
      if (clientHelper != null) {
         return;
      }
      synchronized (this) {
         // Re-checked under the lock because another thread may have built the helper while this
         // one waited.
         if (clientHelper != null) {
            return;
         }
         try {
            // Both clients are needed only to read the issuer certificates. Try-with-resources
            // closes the admin client holder and then the pooled SSO client, even when
            // construction fails.
            try(
               PooledAutoCloseFactory.PooledAutoClose<SsoClient> pooledSsoClient = lookupManager.getSsoClientUnauthenticated();
               AutoCloseableSsoAdminClient adminClientHolder =
                  new AutoCloseableSsoAdminClient(pooledSsoClient.getClient().createAdminClient())) {

               AdminClient adminClient = adminClientHolder.getAdminClient();

               // Signing certificates of the token service as reported by the SSO server
               final X509Certificate[] signingCerts =
                       adminClient.getServerConfigurator().getIssuersCertificates()
                                       .toArray(new X509Certificate[0]);

               final KeyStore trustStore = vSphereKeyStore.getTrustStore();
               // A missing trust store becomes an IllegalStateException, which the outer catch
               // wraps like any other setup failure.
               if (trustStore != null) {
                  Enumeration<String> aliases = trustStore.aliases();
                  List<X509Certificate> trustedCertList = new ArrayList<X509Certificate>();

                  while(aliases.hasMoreElements()) {
                     String certAlias = aliases.nextElement();
                     // Entries that are not X.509 certificates are skipped, including aliases for
                     // which getCertificate returns null.
                     if (trustStore.getCertificate(certAlias) instanceof X509Certificate) {
                        trustedCertList.add((X509Certificate)trustStore.getCertificate(certAlias));
                     }
                  }

                  final X509Certificate[] trustedCerts =
                     trustedCertList.toArray(new X509Certificate[trustedCertList.size()]);

                  SecurityTokenServiceConfig.HolderOfKeyConfig solutionUserHokConfig =
                     new SecurityTokenServiceConfig.HolderOfKeyConfig(solutionUser.getPrivateKey(),
                     solutionUser.getCertificate(), null);

                  // The helper is assigned only after every input is ready, so other threads never
                  // see a partly configured instance.
                  clientHelper = new ClientHelperImpl(lookupManager.getSsoEndPoint(false).getUrl().toURL(),
                     signingCerts, trustedCerts, solutionUserHokConfig);
               } else {
                  throw new IllegalStateException("VECS trust store not initialized yet!");
               }
            }
         } catch (Exception e) {
            logger.error(e, "Unable to create SsoClient or ClientHelper.", new Object[0]);
            throw new TokenProviderException(e);
         }
      }
   }

   /**
    * Setter injection; both the solution user and the cache must be set before any token method is
    * called.
    */
   @Autowired
   public void setSolutionUser(SolutionUserStore solutionUser) {
      this.solutionUser = solutionUser;
   }

   @Autowired
   public void setCache(Cache<Object, Object> cache) {
      this.cache = cache;
   }

}
