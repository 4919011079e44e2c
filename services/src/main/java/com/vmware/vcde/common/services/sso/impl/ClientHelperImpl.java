/*
 * Implements ClientHelper on top of one SecurityTokenService that is built once in the constructor
 * from the STS URL, the two certificate lists and the holder-of-key config. Each method turns its
 * arguments into a TokenSpec and forwards it to that service. createTokenSpec is shared by the
 * certificate, delegated and act-as paths, and it always marks tokens renewable. renewToken and
 * acquireTokenByExternalToken do not use it.
 */
package com.vmware.vcde.common.services.sso.impl;

import com.vmware.vcde.common.services.sso.ClientHelper;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceEx;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.net.URL;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;

/**
 * SSO Client implementation with STSclient
 *
 */
public class ClientHelperImpl implements ClientHelper {

   private SecurityTokenService stsClient;

   /**
    * Create a wrapper for a security token service client that acquires tokens based on SAML
    * assertions as HoK. See WS-Trust HoK (holder-of-key) assertions for details.
    *
    * @param stsUrl :The https endpoint URL of the security token service.
    * @param signingCerts : The certificates to use as the list of trusted certificates by which to
    *           match certificates used to sign a SAML token that is validated against the service.
    * @param trustedCerts
    * @param hokConfig - The configuration used to connect to the STS securely as Holder-of-Key.
    */
   public ClientHelperImpl(URL stsUrl,
         X509Certificate[] signingCerts,
         X509Certificate[] trustedCerts,
         SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig) {

      // trustedCerts secure the HTTPS connection to the STS, while signingCerts go into the
      // service config to check who signed the tokens it issues.
      SecurityTokenServiceConfig.ConnectionConfig connConfig = new SecurityTokenServiceConfig.ConnectionConfig(
            stsUrl, trustedCerts, null);

      SecurityTokenServiceConfig stsConfig = new SecurityTokenServiceConfig(connConfig,
            signingCerts,
            null,
            hokConfig);
      this.stsClient = DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);
   }

   @Override
   public SamlToken acquireTokenByCertificate(long tokenLifetimeSecs)
         throws InvalidTokenException, TokenRequestRejectedException,
         CertificateValidationException {
      // Requests a token for the holder-of-key identity itself with no audience restriction.
      TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs, null, new TokenSpec.DelegationSpec(true));
      return stsClient.acquireTokenByCertificate(tokenSpec);
   }

   @Override
   public SamlToken acquireDelegatedToken(SamlToken token, String delegateTo,
         String[] audienceRestrictions,
         long tokenLifetimeSecs) throws InvalidTokenException,
               TokenRequestRejectedException, CertificateValidationException {
      // Exchanges the given token through acquireTokenByToken for one delegated to delegateTo,
      // limited to the requested audiences when they are given.
      TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs,
            audienceRestrictions,
            new TokenSpec.DelegationSpec(true,
                  delegateTo));
      return stsClient.acquireTokenByToken(token, tokenSpec);
   }

   @Override
   public SamlToken acquireActAsToken(SamlToken actAsToken, X509Certificate certificate,
         Key privateKey,
         String[] audienceRestrictions, long tokenLifetimeSecs) throws InvalidTokenException,
               TokenRequestRejectedException, CertificateValidationException {
      // The user's token goes into the delegation spec as the act-as token. The request itself is
      // authenticated by certificate, using the holder-of-key config supplied at construction.
      TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs,
            audienceRestrictions,
            new TokenSpec.DelegationSpec(actAsToken, true));
      return stsClient.acquireTokenByCertificate(tokenSpec);
   }

   @Override
   public SamlToken renewToken(SamlToken token,
         long lifetimeSec) throws InvalidTokenException, TokenRequestRejectedException,
               CertificateValidationException {
      // Forwarded as is; the renewed lifetime is whatever the STS grants for lifetimeSec.
      return stsClient.renewToken(token, lifetimeSec);
   }

   @Override
   public SamlToken acquireTokenByExternalToken(SamlToken token,
         SamlToken delegateToken, long tokenLifetimeSecs) throws CertificateValidationException,
               InvalidTokenException, TokenRequestRejectedException {

      // Builds the spec directly, so this token gets no audience restriction and is not marked
      // renewable, unlike the createTokenSpec paths.
      TokenSpec.Builder tokenSpecBuilder = new TokenSpec.Builder(tokenLifetimeSecs);
      TokenSpec.DelegationSpec delegationSpec = new TokenSpec.DelegationSpec(delegateToken, true);
      TokenSpec tokenSpec = tokenSpecBuilder.delegationSpec(delegationSpec).createTokenSpec();
      // The cast throws ClassCastException if the factory returned a service that does not
      // implement SecurityTokenServiceEx.
      return ((SecurityTokenServiceEx) stsClient).acquireTokenByExternalToken(
            token,
            tokenSpec);
   }

   /**
    * A null delegation spec or a null audience array leaves that part unset. Audiences go into a
    * set, so duplicates collapse: {"a","b","a"} becomes {"a","b"}. An empty array gives an empty
    * restriction set rather than none.
    */
   private static TokenSpec createTokenSpec(long tokenLifetimeSecs,
         String[] audienceRestrictions,
         TokenSpec.DelegationSpec delegationSpec) {
      TokenSpec.Builder builder = new TokenSpec.Builder(tokenLifetimeSecs);
      if (delegationSpec != null) {
         builder.delegationSpec(delegationSpec);
      }
      if (audienceRestrictions != null) {
         HashSet<String> restrictions = new HashSet<>();
         restrictions.addAll(Arrays.asList(audienceRestrictions));
         builder.audienceRestriction(restrictions);
      }
      return builder.renewable(true).createTokenSpec();
   }
}
