package com.vmware.vcde.common.services.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

/**
 * Bean that defines the API to access keystore used to establish ssl based connections.
 *
 *
 */
public interface VSphereKeyStore {


   /**
    * VSphereKeyStoreImpl uses this type unless keystore.override is true. For this type it loads
    * the key store from the VECS store named by the cert alias and the trust store from
    * TRUSTED_ROOTS, and the path and password are not used.
    */
   public static final String DEFAULT_KEYSTORE_TYPE="VKS2";
   /**
    * Config for path where the keystore file can be found.
    */
   public static final String KEYSTORE_PATH = "keystore.path";

   /**
    * Config to define keystore type.
    */
   public static final String KEYSTORE_TYPE = "keystore.type";

   /**
    * Config for password associated with the keystore.
    */
   public static final String KEYSTORE_PASSWORD = "keystore.password";

   /**
    * Config to override file based keystore.
    */
   public static final String KEYSTORE_OVERRIDE_KEY = "keystore.override";

   /**
    * VECS store name for the truststore.
    */
   public static final String VECS_TRUSTED_ROOTS = "TRUSTED_ROOTS";

   /**
    * Returns keystore entry for the input alias.
    *
    * @param alias
    * @return
    */
   public KeyStore.Entry getKeyStoreEntry(String alias);

   /**
    * Returns truststore.
    *
    * @return
    */
   public KeyStore getTrustStore();

   /**
    * Returns thumbprint verifier.
    *
    * @return thumbprint verifier
    */
   public ThumbprintVerifier getThumbprintVerifier();
}
