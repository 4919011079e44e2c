// Stand-in: verifier of SSO-signed REST requests (cis common services).
//
// Checked header (format in standin.sso.SignedRequestHeader):
//   Authorization: SIGN token="<base64 token XML>", nonce="<epoch millis>:<random>",
//                  bodyhash="<base64 SHA-256 of the body>", signature_alg="SHA256withRSA",
//                  signature="<base64 signature>"
// A request passes when: the token is a holder-of-key token of the token-service stand-in, signed
// by a certificate of the given trust chain and valid now (within the clock tolerance); the body
// hash matches the payload; the signature over METHOD\nREQUEST-URI[?QUERY]\nNONCE\nBODYHASH was
// made with the token's holder-of-key key; and the nonce time is no older than the allowed request
// age and not in the future (both within the clock tolerance).
package com.vmware.cis.services.common.sso;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import standin.sso.Crypto;
import standin.sso.SignedRequestHeader;

public final class SsoOverRestVerifierUtil {

   private SsoOverRestVerifierUtil() {
   }

   /** @throws SsoAuthException when the request does not carry a valid signed SSO header */
   public static void verifySecurityHeader(HttpServletRequest request, byte[] payload,
         List<X509Certificate> trustChain, int clockToleranceSec, int maxRequestAgeSec)
         throws SsoAuthException {
      Map<String, String> header = SignedRequestHeader.parse(request.getHeader("Authorization"));
      if (header == null || !header.keySet().containsAll(
            List.of("token", "nonce", "bodyhash", "signature_alg", "signature"))) {
         throw new SsoAuthException("No valid SSO-signed Authorization header");
      }
      SamlTokenImpl token;
      try {
         token = new SamlTokenImpl(new String(Base64.getDecoder().decode(header.get("token")),
               StandardCharsets.UTF_8));
         token.verifySignature(trustChain);
         token.checkTime(clockToleranceSec);
      } catch (InvalidTokenException | IllegalArgumentException e) {
         throw new SsoAuthException("Invalid SSO token: " + e.getMessage(), e);
      }
      if (token.getConfirmationCertificate() == null) {
         throw new SsoAuthException("The SSO token of " + token.getSubject() + " is not holder-of-key");
      }
      if (!SignedRequestHeader.bodyHash(payload).equals(header.get("bodyhash"))) {
         throw new SsoAuthException("The body hash does not match the request body");
      }
      String uri = request.getRequestURI() + (request.getQueryString() == null ? ""
            : "?" + request.getQueryString());
      byte[] signature;
      try {
         signature = Base64.getDecoder().decode(header.get("signature"));
      } catch (IllegalArgumentException e) {
         throw new SsoAuthException("Malformed request signature", e);
      }
      if (!Crypto.verify(token.getConfirmationCertificate(), SignedRequestHeader.signedText(
            request.getMethod(), uri, header.get("nonce"), header.get("bodyhash")), signature)) {
         throw new SsoAuthException("The request is not signed by the holder of the SSO token of "
               + token.getSubject());
      }
      long sent;
      try {
         sent = Long.parseLong(header.get("nonce").split(":", 2)[0]);
      } catch (NumberFormatException e) {
         throw new SsoAuthException("Malformed nonce", e);
      }
      long now = System.currentTimeMillis();
      if (sent > now + clockToleranceSec * 1000L
            || now - sent > (maxRequestAgeSec + (long) clockToleranceSec) * 1000L) {
         throw new SsoAuthException("The signed request is too old or from the future");
      }
   }

   /** The request failed SSO verification. */
   public static class SsoAuthException extends Exception {

      private static final long serialVersionUID = 1L;

      public SsoAuthException(String message) {
         super(message);
      }

      public SsoAuthException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
