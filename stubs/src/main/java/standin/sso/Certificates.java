// Stand-in infrastructure: keys and X.509 certificates made and read with the JDK only (a small
// DER encoder builds the certificates; java.security signs them), PEM reading and writing.
package standin.sso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Certificates {

   private static final SecureRandom RANDOM = new SecureRandom();
   private static final Pattern PEM = Pattern.compile(
         "-----BEGIN ([A-Z ]+)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");

   private Certificates() {
   }

   /** A new 2048-bit RSA key pair. */
   public static KeyPair newKeyPair() {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048, RANDOM);
         return generator.generateKeyPair();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   /** A self-signed certificate "CN=<cn>" for the key pair, valid from a day ago. */
   public static X509Certificate selfSigned(String cn, KeyPair keys, boolean ca, Duration validity) {
      return issue(cn, keys.getPublic(), cn, keys.getPrivate(), ca, validity);
   }

   /** A certificate "CN=<subjectCn>" for the public key, signed by the issuer's key. */
   public static X509Certificate issue(String subjectCn, PublicKey subjectKey, String issuerCn,
         PrivateKey issuerKey, boolean ca, Duration validity) {
      Instant now = Instant.now();
      return issue(subjectCn, subjectKey, issuerCn, issuerKey, ca, now.minus(Duration.ofDays(1)),
            now.plus(validity));
   }

   /** As above, valid from notBefore until notAfter. */
   public static X509Certificate issue(String subjectCn, PublicKey subjectKey, String issuerCn,
         PrivateKey issuerKey, boolean ca, Instant notBefore, Instant notAfter) {
      String algorithm = Crypto.signatureAlgorithm(issuerKey);
      byte[] algorithmId = "SHA256withRSA".equals(algorithm)
            ? seq(oid("1.2.840.113549.1.1.11"), new byte[] { 0x05, 0x00 })
            : seq(oid("1.2.840.10045.4.3.2"));
      byte[] basicConstraints = ca ? seq(new byte[] { 0x01, 0x01, (byte) 0xFF }) : seq();
      byte[] extensions = tlv(0xA3, seq(seq(oid("2.5.29.19"), new byte[] { 0x01, 0x01, (byte) 0xFF },
            tlv(0x04, basicConstraints))));
      byte[] tbs = seq(tlv(0xA0, integer(BigInteger.valueOf(2))),
            integer(new BigInteger(63, RANDOM).add(BigInteger.ONE)), algorithmId, name(issuerCn),
            seq(time(notBefore), time(notAfter)), name(subjectCn),
            subjectKey.getEncoded(), extensions);
      byte[] signature = Crypto.sign(issuerKey, tbs);
      byte[] bitString = new byte[signature.length + 1];
      System.arraycopy(signature, 0, bitString, 1, signature.length);
      return parseCertificate(seq(tbs, algorithmId, tlv(0x03, bitString)));
   }

   public static X509Certificate parseCertificate(byte[] der) {
      try {
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(der));
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Not an X.509 certificate", e);
      }
   }

   /** Every "CERTIFICATE" block of a PEM file, in order. */
   public static List<X509Certificate> readCertificates(Path pem) throws IOException {
      List<X509Certificate> result = new ArrayList<>();
      for (byte[] der : blocks(Files.readString(pem), "CERTIFICATE")) {
         result.add(parseCertificate(der));
      }
      if (result.isEmpty()) {
         throw new IOException("No certificate in " + pem);
      }
      return result;
   }

   /** The first "PRIVATE KEY" (PKCS#8, RSA or EC) block of a PEM file. */
   public static PrivateKey readPrivateKey(Path pem) throws IOException {
      List<byte[]> keys = blocks(Files.readString(pem), "PRIVATE KEY");
      if (keys.isEmpty()) {
         throw new IOException("No PKCS#8 private key in " + pem);
      }
      for (String algorithm : new String[] { "RSA", "EC" }) {
         try {
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(keys.get(0)));
         } catch (GeneralSecurityException e) {
            // try the next algorithm
         }
      }
      throw new IOException("Unsupported private key in " + pem);
   }

   public static String toPem(X509Certificate certificate) {
      try {
         return pem("CERTIFICATE", certificate.getEncoded());
      } catch (CertificateException e) {
         throw new IllegalArgumentException(e);
      }
   }

   private static String pem(String type, byte[] der) {
      return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' })
            .encodeToString(der) + "\n-----END " + type + "-----\n";
   }

   private static List<byte[]> blocks(String text, String type) {
      List<byte[]> result = new ArrayList<>();
      Matcher matcher = PEM.matcher(text);
      while (matcher.find()) {
         if (matcher.group(1).equals(type)) {
            result.add(Base64.getMimeDecoder().decode(matcher.group(2)));
         }
      }
      return result;
   }

   // --- DER ---

   private static byte[] name(String cn) {
      byte[] value = cn.getBytes(StandardCharsets.UTF_8);
      return seq(tlv(0x31, seq(oid("2.5.4.3"), tlv(0x0C, value))));
   }

   private static byte[] time(Instant instant) {
      boolean utc = instant.atZone(ZoneOffset.UTC).getYear() < 2050;
      String text = DateTimeFormatter.ofPattern(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'")
            .withZone(ZoneOffset.UTC).format(instant);
      return tlv(utc ? 0x17 : 0x18, text.getBytes(StandardCharsets.US_ASCII));
   }

   private static byte[] integer(BigInteger value) {
      return tlv(0x02, value.toByteArray());
   }

   private static byte[] oid(String dotted) {
      String[] arcs = dotted.split("\\.");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      base128(out, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
      for (int i = 2; i < arcs.length; i++) {
         base128(out, Long.parseLong(arcs[i]));
      }
      return tlv(0x06, out.toByteArray());
   }

   private static void base128(ByteArrayOutputStream out, long value) {
      int groups = 1;
      for (long v = value >>> 7; v != 0; v >>>= 7) {
         groups++;
      }
      for (int i = groups - 1; i >= 0; i--) {
         out.write((int) ((value >>> (7 * i)) & 0x7F) | (i == 0 ? 0 : 0x80));
      }
   }

   private static byte[] seq(byte[]... parts) {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      for (byte[] part : parts) {
         content.writeBytes(part);
      }
      return tlv(0x30, content.toByteArray());
   }

   private static byte[] tlv(int tag, byte[] value) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(tag);
      int length = value.length;
      if (length < 0x80) {
         out.write(length);
      } else {
         int bytes = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
         out.write(0x80 | bytes);
         for (int i = bytes - 1; i >= 0; i--) {
            out.write((length >>> (8 * i)) & 0xFF);
         }
      }
      out.writeBytes(value);
      return out.toByteArray();
   }
}
