// Stand-in: the "VKS2" KeyStore of the system certificate store (VECS). Each store name is one
// PKCS12 file "<store name>.p12" in the folder named by the system property "vecs.store.dir";
// the files are protected by the password of the system property "vecs.store.password" (default
// "changeit"). Entries carry no password of their own: keys are read with any password, null too.
package com.vmware.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class VecsKeyStoreSpi extends KeyStoreSpi {

   public static final String STORE_DIR_PROPERTY = "vecs.store.dir";
   public static final String STORE_PASSWORD_PROPERTY = "vecs.store.password";

   private KeyStore store;

   private static char[] filePassword() {
      return System.getProperty(STORE_PASSWORD_PROPERTY, "changeit").toCharArray();
   }

   private KeyStore store() {
      if (store == null) {
         throw new IllegalStateException("VKS2 store not loaded");
      }
      return store;
   }

   @Override
   public void engineLoad(KeyStore.LoadStoreParameter param)
         throws IOException, NoSuchAlgorithmException, CertificateException {
      if (param == null) {
         engineLoad(null, null);
         return;
      }
      if (!(param instanceof VecsLoadStoreParameter)) {
         throw new IllegalArgumentException("A VKS2 store is loaded with a VecsLoadStoreParameter");
      }
      String name = ((VecsLoadStoreParameter) param).getStoreName();
      String dir = System.getProperty(STORE_DIR_PROPERTY);
      if (dir == null) {
         throw new IOException("No certificate store folder: system property " + STORE_DIR_PROPERTY + " is not set");
      }
      if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
         throw new IOException("Bad certificate store name: " + name);
      }
      Path file = Paths.get(dir, name + ".p12");
      try (InputStream in = Files.newInputStream(file)) {
         engineLoad(in, filePassword());
      } catch (NoSuchFileException e) {
         throw new IOException("No certificate store named " + name + " (" + file + ")", e);
      }
   }

   @Override
   public void engineLoad(InputStream stream, char[] password)
         throws IOException, NoSuchAlgorithmException, CertificateException {
      try {
         KeyStore loaded = KeyStore.getInstance("PKCS12");
         loaded.load(stream, stream == null ? null : password);
         store = loaded;
      } catch (KeyStoreException e) {
         throw new IOException(e);
      }
   }

   @Override
   public void engineStore(OutputStream stream, char[] password)
         throws IOException, NoSuchAlgorithmException, CertificateException {
      try {
         store().store(stream, password == null ? filePassword() : password);
      } catch (KeyStoreException e) {
         throw new IOException(e);
      }
   }

   @Override
   public Key engineGetKey(String alias, char[] password)
         throws NoSuchAlgorithmException, UnrecoverableKeyException {
      try {
         return store().getKey(alias, filePassword());
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public Certificate[] engineGetCertificateChain(String alias) {
      try {
         return store().getCertificateChain(alias);
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public Certificate engineGetCertificate(String alias) {
      try {
         return store().getCertificate(alias);
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public Date engineGetCreationDate(String alias) {
      try {
         return store().getCreationDate(alias);
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
         throws KeyStoreException {
      store().setKeyEntry(alias, key, filePassword(), chain);
   }

   @Override
   public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      store().setKeyEntry(alias, key, chain);
   }

   @Override
   public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      store().setCertificateEntry(alias, cert);
   }

   @Override
   public void engineDeleteEntry(String alias) throws KeyStoreException {
      store().deleteEntry(alias);
   }

   @Override
   public Enumeration<String> engineAliases() {
      try {
         return store().aliases();
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public boolean engineContainsAlias(String alias) {
      try {
         return store().containsAlias(alias);
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public int engineSize() {
      try {
         return store().size();
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public boolean engineIsKeyEntry(String alias) {
      try {
         return store().isKeyEntry(alias);
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public boolean engineIsCertificateEntry(String alias) {
      try {
         return store().isCertificateEntry(alias);
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String engineGetCertificateAlias(Certificate cert) {
      try {
         return store().getCertificateAlias(cert);
      } catch (KeyStoreException e) {
         throw new IllegalStateException(e);
      }
   }
}
