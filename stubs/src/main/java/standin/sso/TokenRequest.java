// Stand-in infrastructure: one request to the token-service stand-in, as the client stand-in
// sends it: the operation, the tokens presented (as XML), the wanted token, and the requester's
// certificate with a signature over all of it made with the certificate's private key.
package standin.sso;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class TokenRequest {

   public enum Operation {
      /** A token for the requester's certificate, or acting as the act-as token's subject. */
      BY_CERTIFICATE,
      /** A token for the presented token's subject, delegated to delegateTo or the requester. */
      BY_TOKEN,
      /** The presented token with a new validity period. */
      RENEW,
      /** A token of this service for a token another (trusted) token service issued. */
      BY_EXTERNAL_TOKEN
   }

   final Operation operation;
   final X509Certificate certificate;
   final String tokenXml;
   final String actAsXml;
   final String delegateTo;
   final boolean delegable;
   final boolean renewable;
   final long lifetimeSec;
   final Set<String> audience;
   final long timestamp;
   private byte[] signature;

   /**
    * @param certificate the requester's holder-of-key certificate, or null for an anonymous request
    * @param tokenXml the presented token (BY_TOKEN, RENEW, BY_EXTERNAL_TOKEN), else null
    * @param actAsXml the act-as token of the delegation spec, or null
    */
   public TokenRequest(Operation operation, X509Certificate certificate, String tokenXml,
         String actAsXml, String delegateTo, boolean delegable, boolean renewable, long lifetimeSec,
         Set<String> audience) {
      this.operation = operation;
      this.certificate = certificate;
      this.tokenXml = tokenXml;
      this.actAsXml = actAsXml;
      this.delegateTo = delegateTo;
      this.delegable = delegable;
      this.renewable = renewable;
      this.lifetimeSec = lifetimeSec;
      this.audience = Collections.unmodifiableSet(
            new LinkedHashSet<>(audience == null ? Collections.<String>emptySet() : audience));
      this.timestamp = System.currentTimeMillis();
   }

   /** Signs the request with the private key of the requester's certificate. */
   public TokenRequest sign(PrivateKey key) {
      signature = Crypto.sign(key, content());
      return this;
   }

   /** @return whether the request is signed with the key of its certificate */
   boolean isSignedByCertificate() {
      return certificate != null && Crypto.verify(certificate, content(), signature);
   }

   private byte[] content() {
      List<String> fields = new ArrayList<>(List.of(operation.name(), encoded(certificate),
            String.valueOf(tokenXml), String.valueOf(actAsXml), String.valueOf(delegateTo),
            Boolean.toString(delegable), Boolean.toString(renewable), Long.toString(lifetimeSec),
            Long.toString(timestamp)));
      fields.addAll(audience);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (String field : fields) {
         byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
         out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
         out.writeBytes(bytes);
      }
      return out.toByteArray();
   }

   private static String encoded(X509Certificate certificate) {
      try {
         return certificate == null ? "" : Base64.getEncoder().encodeToString(certificate.getEncoded());
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
   }
}
