// Stand-in infrastructure: the token-service client that DefaultSecurityTokenServiceFactory hands
// out. It reaches the SsoServer registered at the configured URL, checks the server's certificate
// chain against the trusted certificates (as TLS would), signs each request with the
// holder-of-key key, and accepts an issued token only when a configured STS certificate signed it.
package standin.sso;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceEx;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import standin.Servers;

public final class TokenServiceClient implements SecurityTokenServiceEx {

   private final SecurityTokenServiceConfig config;

   public TokenServiceClient(SecurityTokenServiceConfig config) {
      this.config = config;
   }

   @Override
   public SamlToken acquireTokenByCertificate(TokenSpec spec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      SamlToken actAs = spec.getDelegationSpec().getActAsToken();
      return send(request(TokenRequest.Operation.BY_CERTIFICATE, null, actAs, spec));
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      return send(request(TokenRequest.Operation.BY_TOKEN, token, null, spec));
   }

   @Override
   public SamlToken renewToken(SamlToken token, long tokenLifetimeSec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      TokenSpec spec = new TokenSpec.Builder(tokenLifetimeSec).renewable(true).createTokenSpec();
      return send(request(TokenRequest.Operation.RENEW, token, null, spec));
   }

   @Override
   public SamlToken acquireTokenByExternalToken(SamlToken externalToken, TokenSpec spec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      SamlToken actAs = spec.getDelegationSpec().getActAsToken();
      return send(request(TokenRequest.Operation.BY_EXTERNAL_TOKEN, externalToken, actAs, spec));
   }

   private TokenRequest request(TokenRequest.Operation operation, SamlToken token, SamlToken actAs,
         TokenSpec spec) throws InvalidTokenException {
      if (operation != TokenRequest.Operation.BY_CERTIFICATE && token == null) {
         throw new InvalidTokenException("No token presented");
      }
      SecurityTokenServiceConfig.HolderOfKeyConfig hok = config.getHolderOfKeyConfig();
      TokenRequest request = new TokenRequest(operation, hok == null ? null : hok.getCertificate(),
            token == null ? null : token.toXml(), actAs == null ? null : actAs.toXml(),
            spec.getDelegationSpec().getDelegateTo(), spec.getDelegationSpec().isDelegable(),
            spec.isRenewable(), spec.getTokenLifetime(), spec.getAudienceRestriction());
      return hok == null || hok.getPrivateKey() == null ? request : request.sign(hok.getPrivateKey());
   }

   private SamlToken send(TokenRequest request)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      SecurityTokenServiceConfig.ConnectionConfig connection = config.getConnectionConfig();
      String url = connection == null || connection.getUrl() == null ? null : connection.getUrl().toString();
      SsoServer server = Servers.find(url, SsoServer.class);
      if (server == null) {
         throw new UncheckedIOException(new ConnectException("No SSO token service answers at " + url));
      }
      X509Certificate[] trusted = connection.getTrustedRootCertificates();
      if (!Crypto.isTrusted(server.getIssuerCertificates(),
            trusted == null ? Collections.<X509Certificate>emptyList() : Arrays.asList(trusted))) {
         throw new CertificateValidationException("The certificate of the SSO token service at " + url
               + " is not trusted");
      }
      SamlTokenImpl issued = server.handle(request);
      SamlTokenImpl received = new SamlTokenImpl(issued.toXml());
      try {
         received.verifySignature(Arrays.asList(config.getValidStsCertificates()));
      } catch (InvalidTokenException e) {
         throw new CertificateValidationException("The issued token is not signed by a configured "
               + "STS signing certificate", e);
      }
      return received;
   }
}
