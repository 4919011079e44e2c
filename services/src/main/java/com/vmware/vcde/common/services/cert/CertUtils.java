/*
 * Parses PEM certificate chains, checks a chain for self-signed, expired and not-yet-valid
 * certificates, verifies raw signatures, builds PKIX paths up to a set of trusted certificates,
 * and reads trusted roots from the VECS keystore. All methods are static. parseCertPath reads
 * BEGIN/END blocks in order through parsePEMFormat and decodePEMCertificate, and gives up with
 * null on the first bad block. The chain checks share the private single-certificate isSelfSigned
 * and generateFormattedLog, which rebuilds PEM text through formatCertToString only for debug
 * output. Trusted roots flow from getVecsKeyStore through getTrustedCertsFromStore and can then be
 * passed as the trusted list of buildCertificatePath.
 */
package com.vmware.vcde.common.services.cert;

import com.google.common.base.Charsets;
import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.vcde.common.services.exceptions.CertificateValidationException;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * CertUtils provides utility methods for signature validation and PEM-formatted
 * certificate decoding. The validation does not process revocation lists.
 */
public class CertUtils {

   private static final Logger logger = LoggerHelper.getLogger(CertUtils.class);
   /**
    * Both markers must equal a whole line exactly to be recognised while parsing, and
    * formatCertToString uses them to rebuild PEM text.
    */
   private static final String beginCertificate = "-----BEGIN CERTIFICATE-----";
   private static final String endCertificate = "-----END CERTIFICATE-----";

   /**
    * Group 1 captures the algorithm, group 2 the file name without its .mf suffix, and group 3 the
    * hex digest: for example "SHA256(app.mf)= 9f0c" gives "SHA256", "app" and "9f0c".
    */
   public static final String signatureSyntax = "\\s*([a-zA-Z0-9]+)\\s*[(]\\s*(.+)[.]mf\\s*[)]\\s*=\\s*([a-fA-F0-9]+)\\s*";
   public static final Pattern signaturePattern = Pattern.compile(signatureSyntax);

   public static String ALGO_SHA1 = "SHA1";
   public static String ALGO_SHA256 = "SHA256";
   public static String ALGO_SHA512 = "SHA512";

   /**
    * Keys have the same short form as group 1 of signaturePattern, and values are JDK Signature
    * algorithm names of the kind validateSignature expects; the map is read-only after class
    * initialisation.
    */
   public static final Map<String, String> SUPPORTED_ALGORITHMS;
   static {
      Map<String, String> initMap = new HashMap<String, String>();
      initMap.put(ALGO_SHA1, "SHA1withRSA");
      initMap.put(ALGO_SHA256, "SHA256withRSA");
      initMap.put(ALGO_SHA512, "SHA512withRSA");
      SUPPORTED_ALGORITHMS = Collections.unmodifiableMap(initMap);
   }

   /**
    * Passed to KeyStore.getInstance, so a provider for this type must be registered, or the load
    * fails and is wrapped in CertificateStoreFault.
    */
   private final static String VECS_KEYSTORE_PROVIDER_TYPE = "VKS2";
   private static final String TRUSTED_ROOT_CERTS_KEYSTORE_NAME = "TRUSTED_ROOTS";

   /**
    * Determines if the given algorithm results in a digest that matches the
    * signature using a public key contained in the certificate.
    *
    * @param algo
    *            a signature algorithm accepted by JDK, such as SHA1withRSA
    * @return True if the signature is valid.
    */
   public static boolean validateSignature(X509Certificate cert, String algo,
      byte[] signature, byte[] content) {

      PublicKey pubKey = cert.getPublicKey();
      try {
         // Any GeneralSecurityException, such as an unknown algorithm name, a key the algorithm
         // cannot use or a malformed signature, is logged and reported as false, so a setup error
         // looks the same as a mismatch.
         Signature sig = Signature.getInstance(algo);
         sig.initVerify(pubKey);
         sig.update(content, 0, content.length);
         return sig.verify(signature);
      } catch (GeneralSecurityException e) {
         logger.error(e, "Error validating signature");
         return false;
      }
   }

   /**
    * Without intermediate certificates the primary certificate is checked,
    * otherwise the chain is self-signed if at least one intermediate
    * certificate is self-signed.
    *
    * @param primaryCert
    * @param intermediateCerts
    * @return True if a checked certificate is self signed.
    */
   public static boolean isSelfSigned(X509Certificate primaryCert,
      List<X509Certificate> intermediateCerts) {

      Objects.requireNonNull(primaryCert);

      // If there are no intermediate certificates, only the primary one is checked.
      if (CollectionUtils.isEmpty(intermediateCerts) && isSelfSigned(primaryCert)) {
         generateFormattedLog(
            "primary certificate is self signed: {0}",
            primaryCert);

         logger.debug(
            "primaryCert certificate issuer: {0}, subject: {0}",
            primaryCert.getIssuerDN().getName(),
            primaryCert.getSubjectDN().getName());

         return true;
      }
      // Reached when intermediates exist, or when the list is empty and the primary is not
      // self-signed, in which case the loop runs zero times and false is returned; when
      // intermediates exist the primary is not verified at all.
      for (X509Certificate cert : intermediateCerts) {
         if (isSelfSigned(cert)) {
            generateFormattedLog(
               "intermediateCert certificate is self signed: {0}",
               cert);

            logger.debug(
               "intermediate certificate issuer: {0}, subject: {0}",
               cert.getIssuerDN().getName(),
               cert.getSubjectDN().getName());

            return true;
         }
      }
      return false;
   }


   /**
    * A certificate chain is expired if any of its certificates is expired.
    *
    * @param primaryCert
    * @param intermediateCerts
    * @return True if any certificate is expired.
    */
   public static boolean isExpired(X509Certificate primaryCert,
      List<X509Certificate> intermediateCerts) {

      Objects.requireNonNull(primaryCert);
      Objects.requireNonNull(intermediateCerts);

      // One timestamp is used for every certificate, and before is strict, so a notAfter equal to
      // now does not yet count as expired; the first expired certificate found ends the check.
      Date now = new Date();
      Date primaryCertExpiration = primaryCert.getNotAfter();
      if (primaryCertExpiration.before(now)) {
         logger.debug("primaryCert certificate has expired on {0}",
            primaryCertExpiration);
         generateFormattedLog("primaryCert certificate is expired: {0}",
            primaryCert);
         return true;
      }

      for (X509Certificate cert : intermediateCerts) {
         Date intermediateCertExpiration = cert.getNotAfter();
         if (intermediateCertExpiration.before(now)) {
            logger.debug("intermediateCert certificate has expired on {0}",
               intermediateCertExpiration);
            generateFormattedLog(
               "intermediateCert certificate is expired: {0}",
               cert);
            return true;
         }
      }

      return false;
   }


   /**
    * Check if a certificate chain contains any certificates that are not valid
    * yet, meaning the current date is earlier than the certificate's effective
    * date.
    *
    * @param primaryCert
    * @param intermediateCerts
    * @return True if any certificate is not valid yet.
    */
   public static boolean isFuture(X509Certificate primaryCert,
      List<X509Certificate> intermediateCerts) {

      Objects.requireNonNull(primaryCert);
      Objects.requireNonNull(intermediateCerts);

      // after is strict, so a notBefore equal to now already counts as valid.
      Date now = new Date();
      Date primaryCertEffective = primaryCert.getNotBefore();
      if (primaryCertEffective.after(now)) {
         logger.debug(
            "primaryCert certificate is not valid until {0}",
            primaryCertEffective);
         return true;
      }

      for (X509Certificate cert : intermediateCerts) {
         Date intermediateCertEffective = cert.getNotBefore();
         if (intermediateCertEffective.after(now)) {
            logger.debug(
               "intermediateCert certificate  is not valid until {0}",
               intermediateCertEffective);
            generateFormattedLog(
               "intermediateCert certificate is not valid yet: {0}",
               cert);
            return true;
         }
      }

      return false;
   }


   /**
    * @param reader
    *            input source containing PEM-formatted certificate data
    * @return ordered list containing a certificate chain
    */
   public static List<X509Certificate> parseCertPath(BufferedReader reader)
      throws IOException {

      List<X509Certificate> list = new ArrayList<X509Certificate>();
      String line;

      // Lines outside BEGIN/END blocks are ignored, and certificates keep their input order;
      // Certificate's constructor treats the last element of a chain as the primary.
      while ((line = reader.readLine()) != null) {
         if (line.equals(beginCertificate)) {
            String pemFormat = parsePEMFormat(reader);
            if (pemFormat == null) {
               logger.info(
                  "No certificate - most likely missing terminate");
               // A truncated or undecodable block discards the whole chain and returns null rather
               // than a partial list, while input with no blocks gives an empty list.
               return null;
            }
            X509Certificate cert = decodePEMCertificate(pemFormat);
            if (cert == null) {
               logger.info(
                  "Failed to decode certificate {0}",
                  pemFormat.toString());
               return null;
            }
            list.add(cert);
         }
      }

      return list;
   }

   /**
    * Converts a hexadecimal string to its raw bytes.
    */
   public static byte[] hexToRaw(String hex) {
      // Each pair of hex digits becomes one byte, high nibble first: "0aff" gives 0x0A and 0xFF.
      // The input must hold an even number of valid hex digits.
      int len = hex.length();
      byte[] data = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
         data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
               .digit(hex.charAt(i + 1), 16));
      }
      return data;
   }

   private static String parsePEMFormat(BufferedReader reader)
      throws IOException {
      // Collects body lines up to the END marker, each followed by a newline, and returns null if
      // the stream ends first; 2000 is only an initial capacity.
      StringBuffer sb = new StringBuffer(2000);
      String line;

      while ((line = reader.readLine()) != null) {
         if (line.equals(endCertificate)) {
            return sb.toString();
         } else {
            sb.append(line).append('\n');
         }
      }
      return null;
   }

   private static X509Certificate decodePEMCertificate(String pemFormat) {
      try {
         // The body is Base64 of the DER encoding, and the decoder skips the newlines added by
         // parsePEMFormat; a parse failure is logged with the full PEM text and reported as null.
         byte[] bytes = Base64.decodeBase64(pemFormat.getBytes(Charsets.UTF_8));
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         InputStream inputStream = new ByteArrayInputStream(bytes);
         return (X509Certificate) cf
               .generateCertificate(inputStream);
      } catch (CertificateException e) {
         String errMsg = new StringBuilder("Unable to decode certificate: [ ")
               .append(pemFormat).append(" ]").toString();
         logger.error(e, errMsg);
         return null;
      }
   }


   private static boolean isSelfSigned(X509Certificate cert) {
      Objects.requireNonNull(cert);

      // Self-signed here means the signature verifies with the certificate's own public key, and
      // names are not compared. A key or signature mismatch gives false; any other failure, such
      // as an unsupported algorithm, is rethrown as CertificateValidationException and escapes the
      // public chain checks too.
      try {
         PublicKey key = cert.getPublicKey();
         cert.verify(key);
         return true;
      } catch (SignatureException e) {
         return false;
      } catch (InvalidKeyException e) {
         return false;
      } catch (Exception e) {
         logger.error(e, "Unexpected error when checking for self-signed certificate");
         throw new CertificateValidationException(e.getMessage());
      }
   }


   /**
    * Returned rather than thrown so callers can write throw createCertificateStoreFault(...); the
    * original exception is kept as the fault cause.
    */
   private static CertificateStoreFault createCertificateStoreFault(String errMsg, Exception e) {
      CertificateStoreFault fault = new CertificateStoreFault();
      fault.setMessage(errMsg);
      fault.setFaultCause(e);
      return fault;
   }

   /**
    * A method to get a list of trusted root certificates from the vsphere
    * keystore.
    *
    * @return A list of trusted root certificates.
    */
   public static List<X509Certificate> getTrustedRootCerts() throws CertificateStoreFault {
      // A load failure surfaces as CertificateStoreFault from getVecsKeyStore, not as an empty
      // list.
      KeyStore keyStore = getVecsTrustedRootsKeystore();
      if (keyStore != null) {
         return getTrustedCertsFromStore(keyStore);
      }
      return Collections.emptyList();
   }

   /**
    * This method gets the {@link KeyStore} from VECS that corresponds to the given name.
    * If the KeyStore could not be loaded, this method throws {@link CertificateStoreFault}
    *
    * @param keyStoreName - Name of the {@link KeyStore}
    * @return {@link KeyStore}
    * @throws CertificateStoreFault
    */
   private static KeyStore getVecsKeyStore(String keyStoreName) throws CertificateStoreFault {
      try {
         // Every failure, including an unknown keystore type or a load error, is logged and
         // wrapped with the store name in the message.
         KeyStore keyStore = KeyStore.getInstance(VECS_KEYSTORE_PROVIDER_TYPE);
         keyStore.load(new VecsLoadStoreParameter(keyStoreName));
         logger.debug("Successfully get VECS keystore for: {0}, type: {1}",
            keyStoreName, VECS_KEYSTORE_PROVIDER_TYPE);
         return keyStore;
      } catch (Exception ex) {
         String errMsg = new StringBuilder("Unable to load VECS keystore ")
               .append(keyStoreName).toString();
         logger.error(ex, errMsg);
         throw createCertificateStoreFault(errMsg, ex);
      }
   }

   public static KeyStore getVecsTrustedRootsKeystore() throws CertificateStoreFault {
      return getVecsKeyStore(TRUSTED_ROOT_CERTS_KEYSTORE_NAME);
   }


   public static List<X509Certificate>
   getTrustedCertsFromStore(KeyStore keyStore) throws CertificateStoreFault {

      // A null store gives null, whereas getTrustedRootCerts turns a missing store into an empty
      // list.
      if (keyStore == null) {
         return null;
      }

      List<X509Certificate> rootCerts = new ArrayList<X509Certificate>();

      try {
         String alias = null;
         for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            alias = aliases.nextElement();
            // Aliases with no certificate are skipped. The cast assumes X.509 entries, and only
            // KeyStoreException is converted into a fault.
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            if (cert != null) {
               logger.debug("Successfully retrieved certificate with alias : {0}", alias);
               rootCerts.add(cert);
            } else {
               logger.debug("No certificate found with alias : {0}", alias);
            }
         }
         logger.debug(
            "Successfully retrieved {0} trusted root certs from VECS keystore {1}",
            rootCerts.size(), keyStore.toString());
         return rootCerts;
      } catch (KeyStoreException e) {
         String errMsg = new StringBuilder(
            "Unable to get certificates from key store: ")
               .append(keyStore.toString()).toString();
         logger.error(e, errMsg);
         throw createCertificateStoreFault(errMsg, e);
      }
   }

   /**
    * Builds a chain of certificates using only intermediate and root certificates
    * (no Certificate Revocation lists)
    *
    * @param primary - final certificate that client code wishes to validate
    * @param intermediates - list of certificates claiming the authority to sign the 'primary'
    * @return Certificate path if successful, null otherwise
    */
   public static CertPath buildCertificatePath(X509Certificate primary,
      List<X509Certificate> intermediates, List<X509Certificate> trusted) {
      // Create the selector that specifies the starting certificate
      X509CertSelector selector = new X509CertSelector();
      // Pins the end of the path to exactly this certificate, so the builder must reach the
      // primary rather than any certificate in the intermediates store.
      selector.setCertificate(primary);

      Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
      for (X509Certificate cert: trusted) {
          // Anchors carry no name constraints. An empty trusted list makes the
          // PKIXBuilderParameters constructor throw InvalidAlgorithmParameterException, which
          // lands in the GeneralSecurityException branch and yields null.
          trustAnchors.add(new TrustAnchor(cert, null));
      }

      try {
         // Configure the PKIX certificate builder algorithm parameters
         CertStoreParameters csParams = new CollectionCertStoreParameters(intermediates);
         CertStore intermediateCerts = CertStore.getInstance("Collection", csParams);

         PKIXBuilderParameters pbParams = new PKIXBuilderParameters(trustAnchors, selector);
         pbParams.addCertStore(intermediateCerts);
         pbParams.setRevocationEnabled(false);  // Disable Certificate Revocation List checking
         // Validity is checked as of the primary's notBefore rather than now, so certificates that
         // have since expired can still form a path; current-time checks are left to isExpired and
         // isFuture.
         pbParams.setDate(primary.getNotBefore());

         // Build and verify the certification chain
         CertPathBuilder pb = CertPathBuilder.getInstance("PKIX");

         // The builder verifies each signature along the path, and the returned CertPath does not
         // include the trust anchor itself.
         return pb.build(pbParams).getCertPath();
      } catch (CertPathBuilderException e) {
         // Certificate chain could not be verified (chain is invalid)
         logger.error(e, "CertPathBuilderException while validating certificate chain");
         return null;
      } catch (GeneralSecurityException e) {
         // Exception while checking validity of chain
         logger.error(e, "Unexpected error while validating certificate chain");
         return null;
      }
   }

   /**
    * Used only for debug output: a null certificate or an encoding failure never interrupts the
    * check that called it. The certificate goes from DER to Base64 text and then to PEM through
    * formatCertToString.
    */
   private static void generateFormattedLog(String formatMsg, X509Certificate cert) {
      if (cert == null) {
         return;
      }
      try {
         String certStr = DatatypeConverter.printBase64Binary(cert.getEncoded());
         logger.debug(formatMsg, formatCertToString(certStr));
      } catch (CertificateEncodingException e) {
         logger.warn(e, "Failed to get encoded certificate. The error will be ignored.");
      }
   }

   /**
    * Format the certificate string to a more readable format.
    * @param certStr Certificate in base64 string.
    * @return Certificate string in more readable format.
    */
   public static String formatCertToString(String certStr) {
      // Null or empty input gives null. The Base64 text is split into 64-character lines, so a
      // 130-character string becomes lines of 64, 64 and 2 between the markers.
      if (StringUtils.isEmpty(certStr)) {
         return null;
      }
      String beginCert64CharPerLine = certStr.replaceAll("(.{64})", "$1\n");
      return new StringBuilder(beginCertificate).append("\n")
              .append(beginCert64CharPerLine).append("\n")
              .append(endCertificate).append("\n").toString();
   }
}
