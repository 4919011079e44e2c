// Stand-in infrastructure: signatures and certificate trust checks (JDK only) shared by the SSO
// stand-ins and by other stand-ins that check a holder-of-key proof.
package standin.sso;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collection;

public final class Crypto {

   private Crypto() {
   }

   /** "SHA256withRSA" for RSA keys, "SHA256withECDSA" for EC keys. */
   public static String signatureAlgorithm(java.security.Key key) {
      return "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
   }

   public static byte[] sign(PrivateKey key, byte[] data) {
      try {
         Signature signature = Signature.getInstance(signatureAlgorithm(key));
         signature.initSign(key);
         signature.update(data);
         return signature.sign();
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Cannot sign with the " + key.getAlgorithm() + " key", e);
      }
   }

   /** @return whether the signature of the data was made with the private key of the public key */
   public static boolean verify(PublicKey key, byte[] data, byte[] signatureBytes) {
      if (key == null || data == null || signatureBytes == null) {
         return false;
      }
      try {
         Signature signature = Signature.getInstance(signatureAlgorithm(key));
         signature.initVerify(key);
         signature.update(data);
         return signature.verify(signatureBytes);
      } catch (GeneralSecurityException | RuntimeException e) {
         return false;
      }
   }

   public static boolean verify(X509Certificate certificate, byte[] data, byte[] signature) {
      return certificate != null && verify(certificate.getPublicKey(), data, signature);
   }

   public static byte[] sha256(byte[] data) {
      try {
         return MessageDigest.getInstance("SHA-256").digest(data);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Trust as a TLS client decides it here: some certificate of the presented chain is one of the
    * trusted certificates, or is signed by one of them.
    */
   public static boolean isTrusted(Collection<X509Certificate> presentedChain,
         Collection<X509Certificate> trusted) {
      if (presentedChain == null || trusted == null) {
         return false;
      }
      // Unlike the JDK's PKIX path validation that TLS clients use, this check ignores validity
      // dates and basic constraints and builds no path: it is enough that one presented
      // certificate equals an anchor or is signed directly by one.
      for (X509Certificate presented : presentedChain) {
         for (X509Certificate anchor : trusted) {
            if (anchor == null) {
               continue;
            }
            if (anchor.equals(presented)) {
               return true;
            }
            try {
               if (presented.getIssuerX500Principal().equals(anchor.getSubjectX500Principal())) {
                  presented.verify(anchor.getPublicKey());
                  return true;
               }
            } catch (GeneralSecurityException e) {
               // not signed by this anchor
            }
         }
      }
      return false;
   }
}
