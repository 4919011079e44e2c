/*
 * Checks the key store, trust manager, SSL contexts and HTTP configurations built from the
 * example's system certificate store and from an override file, then certificate chain validation
 * and the CertUtils helpers. A three-level chain of root, CA and leaf is built once in static
 * fields and reused; ssoChain returns the local SSO server's issuer certificates and stranger
 * makes an unrelated self-signed one. Chain faults are reported as fixed messages, each ending
 * with a space, and an untrusted chain is only a warning, not a fatal error.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcde.common.services.cert.CertUtils;
import com.vmware.vcde.common.services.cert.CertValidateResult;
import com.vmware.vcde.common.services.cert.Certificate;
import com.vmware.vcde.common.services.cert.VmwRootCertificates;
import com.vmware.vcde.common.services.ssl.AllowKnownThumbprintVerifier;
import com.vmware.vcde.common.services.ssl.HttpConfigurationUtil;
import com.vmware.vcde.common.services.ssl.SSLUtils;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.ssl.VSphereKeyStoreTrustManagerConfigurationService;
import com.vmware.vcde.common.services.ssl.impl.VSphereKeyStoreImpl;
import com.vmware.vcde.common.services.sso.SolutionUserStore;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier.Result;
import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.sso.Certificates;
import standin.sso.Crypto;
import standin.sso.SsoServer;

class TrustTest {

   private static final Duration DAY = Duration.ofDays(1);
   /**
    * Each certificate below has its own key pair, so a signature made with one key can only
    * validate against its own certificate.
    */
   private static final KeyPair ROOT_KEYS = Certificates.newKeyPair();
   private static final KeyPair CA_KEYS = Certificates.newKeyPair();
   private static final KeyPair KEYS = Certificates.newKeyPair();
   /**
    * The root signs itself, the CA is issued by the root and the leaf by the CA; the flag is true
    * for root and CA and false for the leaf, all valid one day from now.
    */
   private static final X509Certificate ROOT = Certificates.selfSigned("Test root", ROOT_KEYS, true, DAY);
   private static final X509Certificate CA =
         Certificates.issue("Test CA", CA_KEYS.getPublic(), "Test root", ROOT_KEYS.getPrivate(), true, DAY);
   private static final X509Certificate LEAF =
         Certificates.issue("Test leaf", KEYS.getPublic(), "Test CA", CA_KEYS.getPrivate(), false, DAY);

   /** The certificates the local SSO service presents: its signing certificate, then its root. */
   private static X509Certificate[] ssoChain() throws Exception {
      // Must come first so the SSO server is registered when it is looked up below.
      Example.server(); // the stand-ins are seeded from the example's settings
      return Servers.find("https://vc.example.local/sts/STSService/vsphere.local", SsoServer.class)
            .getIssuerCertificates().toArray(new X509Certificate[0]);
   }

   private static X509Certificate[] stranger() {
      // A new key pair each time, so it never chains to any trusted root.
      return new X509Certificate[] { Certificates.selfSigned("Stranger", Certificates.newKeyPair(), true, DAY) };
   }

   @Test
   void keyStoreAndTrustFromTheSystemCertificateStore() throws Exception {
      VSphereKeyStore keyStore = Example.bean(VSphereKeyStore.class);
      // The key store's vcde entry holds the same certificate as the solution user store.
      assertEquals(Example.bean(SolutionUserStore.class).getCertificate(),
            ((KeyStore.PrivateKeyEntry) keyStore.getKeyStoreEntry("vcde")).getCertificate());
      TrustManagerConfigurationService trust = Example.bean(TrustManagerConfigurationService.class);
      // The trust manager accepts the SSO chain and rejects the stranger with a
      // CertificateException.
      trust.getTrustManager().checkServerTrusted(ssoChain(), "RSA");
      assertThrows(CertificateException.class, () -> trust.getTrustManager().checkServerTrusted(stranger(), "RSA"));
      // All three ways of building an SSL context give TLSv1.2.
      assertEquals("TLSv1.2", SSLUtils.getSSLContext(trust).getProtocol());
      assertEquals("TLSv1.2", SSLUtils.getSSLContextFromTrustManagerConfigurationService(trust, (c, a) -> false).getProtocol());
      assertEquals("TLSv1.2", SSLUtils.getSSLContextFromKeyStore(keyStore.getTrustStore(), null).getProtocol());

      ConnectionConfiguration connections = Example.bean(ConnectionConfiguration.class);
      HttpConfiguration local = HttpConfigurationUtil.getCachedLocalHttpConfiguration(keyStore, connections);
      assertSame(keyStore.getTrustStore(), local.getTrustStore());
      // The local configuration is cached: a second call returns the same instance, built on the
      // key store's trust store.
      assertSame(local, HttpConfigurationUtil.getCachedLocalHttpConfiguration(keyStore, connections));
      ServiceRegistration.Endpoint sdk = new ServiceRegistration.Endpoint();
      sdk.setUrl(URI.create("https://vc.example.local/sdk"));
      ServiceRegistration.Endpoint api = new ServiceRegistration.Endpoint();
      api.setUrl(URI.create("https://vc.example.local:8443/api"));
      HttpConfiguration vc = HttpConfigurationUtil.getOrCreateCompiledHttpConfiguration(sdk, keyStore, connections);
      // Endpoints on the same host, though with different port and path, share one compiled
      // configuration, apart from the local one.
      assertSame(vc, HttpConfigurationUtil.getOrCreateCompiledHttpConfiguration(api, keyStore, connections));
      assertNotSame(local, vc);

      AllowKnownThumbprintVerifier known = new AllowKnownThumbprintVerifier(new String[] { "AB:CD", "01:23" });
      assertEquals(Result.MATCH, known.verify("01:23"));
      // Matching is on the exact string, so the lower-case form of a known thumbprint is a
      // mismatch and null is unknown.
      assertEquals(Result.MISMATCH, known.verify("ab:cd"));
      assertEquals(Result.UNKNOWN, known.verify(null));
   }

   @Test
   void keyStoreFileReplacesTheSystemStoreWhenOverridden() throws Exception {
      KeyStore file = KeyStore.getInstance("PKCS12");
      file.load(null, null);
      // The key entry carries the whole chain up to the root, and the root is also stored as a
      // trusted entry.
      file.setKeyEntry("vcde", KEYS.getPrivate(), "s3cret".toCharArray(), new X509Certificate[] { LEAF, CA, ROOT });
      file.setCertificateEntry("test-root", ROOT);
      // Seeded empty, then overwritten with the PKCS12 file written below.
      Path path = OwnBeans.seed("");
      try (OutputStream out = Files.newOutputStream(path)) {
         file.store(out, "s3cret".toCharArray());
      }
      // The override settings make VSphereKeyStoreImpl load this file in place of the system
      // store.
      var beans = OwnBeans.withSettings("keystore.override=true\nkeystore.type=PKCS12\nkeystore.path=" + path
            + "\nkeystore.password=s3cret\n");
      VSphereKeyStoreImpl keyStore = OwnBeans.wire(beans, new VSphereKeyStoreImpl());
      keyStore.init();
      assertEquals(KEYS.getPrivate(), ((KeyStore.PrivateKeyEntry) keyStore.getKeyStoreEntry("vcde")).getPrivateKey());
      // Registered so the trust manager service wired next gets this key store.
      beans.registerSingleton("vsphereKeyStore", keyStore);
      X509TrustManager trust = OwnBeans.wire(beans, new VSphereKeyStoreTrustManagerConfigurationService()).getTrustManager();
      // Only the test root is trusted now, so a server certificate it issued passes while the SSO
      // chain is refused.
      trust.checkServerTrusted(new X509Certificate[] { Certificates.issue("Server", Certificates.newKeyPair().getPublic(),
            "Test root", ROOT_KEYS.getPrivate(), false, DAY) }, "RSA");
      assertThrows(CertificateException.class, () -> trust.checkServerTrusted(ssoChain(), "RSA"));
   }

   @Test
   void certificatesCheckAgainstTheTrustedRootsOfTheStore() throws Exception {
      // No signature is given, so only the chain is validated.
      Certificate sso = new Certificate("SHA256", null, List.of(ssoChain()[0]));
      assertFalse(sso.validateCertificateChain().hasErrors());
      List<X509Certificate> roots = CertUtils.getTrustedRootCerts();
      // One trusted root for each alias in the trust store.
      assertEquals(Collections.list(Example.bean(VSphereKeyStore.class).getTrustStore().aliases()).size(), roots.size());
      assertFalse(sso.validateCertificateChainAgainst(roots).hasErrors());
      List<X509Certificate> vmw = VmwRootCertificates.getCertificates();
      // The list from VmwRootCertificates holds two certificates beyond the store's roots.
      assertEquals(2 + roots.size(), vmw.size());
      assertFalse(sso.validateCertificateChainAgainst(vmw).hasErrors());
   }

   /**
    * Chains built this way have no algorithm or signature, so only chain faults show up in the
    * result.
    */
   private static CertValidateResult<Certificate> check(X509Certificate... chain) {
      return new Certificate(null, null, List.of(chain)).validateCertificateChain();
   }

   @Test
   void chainChecksNameEachFaultWithItsMessage() {
      Certificate good = new Certificate("SHA256", null, List.of(CA, LEAF));
      assertFalse(good.validateCertificateChain().hasErrors());
      assertFalse(good.validateCertificateChainAgainst(List.of(ROOT)).hasErrors());
      // Checked against an unrelated root, the chain gets the not-trusted message.
      CertValidateResult<Certificate> untrusted = good.validateCertificateChainAgainst(List.of(stranger()));
      assertEquals("The certificate is not trusted. ", untrusted.getErrorMessages());
      assertFalse(untrusted.hasFatalError()); // a warning the user may acknowledge
      // The root alone is reported as self-signed.
      assertEquals("The certificate is self-signed. ", check(ROOT).getErrorMessages());
      Instant now = Instant.now();
      // Validity from nine days ago to one day ago gives the expired message; one day to nine days
      // ahead gives not valid yet.
      assertEquals("The certificate has expired. ", check(CA, Certificates.issue("Old", KEYS.getPublic(), "Test CA",
            CA_KEYS.getPrivate(), false, now.minus(Duration.ofDays(9)), now.minus(DAY))).getErrorMessages());
      assertEquals("The certificate is not valid yet. ", check(CA, Certificates.issue("Early", KEYS.getPublic(),
            "Test CA", CA_KEYS.getPrivate(), false, now.plus(DAY), now.plus(Duration.ofDays(9)))).getErrorMessages());
   }

   @Test
   void certUtilsParsesPemChecksSignaturesAndBuildsPaths() throws Exception {
      // parseCertPath keeps the PEM order; cut off before the last END line it returns null, not
      // the first certificate alone.
      String pem = Certificates.toPem(CA) + Certificates.toPem(LEAF);
      assertEquals(List.of(CA, LEAF), CertUtils.parseCertPath(new BufferedReader(new StringReader(pem))));
      String cut = pem.substring(0, pem.lastIndexOf("-----END"));
      assertNull(CertUtils.parseCertPath(new BufferedReader(new StringReader(cut))));

      // The manifest line must match signaturePattern; the signature made over it with the leaf's
      // key is passed as hex.
      byte[] manifest = "SHA256(app.mf)= 00ff".getBytes(StandardCharsets.UTF_8);
      assertTrue(CertUtils.signaturePattern.matcher(new String(manifest, StandardCharsets.UTF_8)).matches());
      Certificate signed = new Certificate("SHA256", HexFormat.of().formatHex(Crypto.sign(KEYS.getPrivate(), manifest)),
            List.of(CA, LEAF));
      // SUPPORTED_ALGORITHMS maps the name stored in the certificate to the algorithm
      // validateSignature uses.
      String algorithm = CertUtils.SUPPORTED_ALGORITHMS.get(signed.getAlgo());
      // The primary certificate must be the leaf, since only the leaf's key made the signature;
      // the CA's key or other data fail.
      assertTrue(CertUtils.validateSignature(signed.getPrimaryCertificate(), algorithm, signed.getSignatureRaw(), manifest));
      assertFalse(CertUtils.validateSignature(CA, algorithm, signed.getSignatureRaw(), manifest));
      assertFalse(CertUtils.validateSignature(LEAF, algorithm, signed.getSignatureRaw(), "other".getBytes()));

      // The path runs leaf then CA, the trusted root not included; with no intermediates the leaf
      // cannot reach the root and the result is null.
      assertEquals(List.of(LEAF, CA), CertUtils.buildCertificatePath(LEAF, List.of(CA), List.of(ROOT)).getCertificates());
      assertNull(CertUtils.buildCertificatePath(LEAF, List.of(), List.of(ROOT)));
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setCertificateEntry("root", ROOT);
      // The store's certificate entries come back as a list.
      assertEquals(List.of(ROOT), CertUtils.getTrustedCertsFromStore(store));
   }
}
