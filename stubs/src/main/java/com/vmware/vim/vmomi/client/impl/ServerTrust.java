// Stand-in: the vmomi client's check of a server certificate (trust store, then thumbprint).
package com.vmware.vim.vmomi.client.impl;

import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLException;

public final class ServerTrust {

   private ServerTrust() {
   }

   /**
    * Accepts the chain when it validates (PKIX, no revocation check) against the trust store, or
    * when the thumbprint verifier answers MATCH for the leaf certificate; the verifier's onSuccess
    * may still refuse. A server presenting no chain is not checked.
    *
    * @throws SslException when the chain is refused
    */
   public static void check(URI uri, HttpConfiguration http, X509Certificate[] chain) {
      if (chain == null || chain.length == 0) {
         return;
      }
      String thumbprint = thumbprint(chain[0]);
      boolean trusted = http != null && trusts(http.getTrustStore(), chain);
      ThumbprintVerifier verifier = http == null ? null : http.getThumbprintVerifier();
      ThumbprintVerifier.Result result = verifier == null ? ThumbprintVerifier.Result.UNKNOWN
            : verifier.verify(thumbprint);
      if (!trusted && result != ThumbprintVerifier.Result.MATCH) {
         throw new SslException("Certificate of " + uri + " (thumbprint " + thumbprint
               + ") is not trusted; thumbprint check: " + result);
      }
      if (verifier != null) {
         try {
            verifier.onSuccess(chain, thumbprint, result, trusted, false);
         } catch (SSLException e) {
            throw new SslException("Certificate of " + uri + " refused: " + e.getMessage(), e);
         }
      }
   }

   /** @return SHA-1 of the DER form, upper-case hex pairs joined by ':' */
   public static String thumbprint(X509Certificate certificate) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
         StringBuilder text = new StringBuilder();
         for (byte b : digest) {
            text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return text.toString();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   private static boolean trusts(KeyStore trustStore, X509Certificate[] chain) {
      if (trustStore == null) {
         return false;
      }
      try {
         PKIXParameters parameters = new PKIXParameters(trustStore);
         parameters.setRevocationEnabled(false);
         CertPathValidator.getInstance("PKIX").validate(
               CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)),
               parameters);
         return true;
      } catch (GeneralSecurityException e) {
         // Also reached for a trust store without certificates.
         return false;
      }
   }
}
