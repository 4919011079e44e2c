/*
 * Offers the trust store, a key entry by alias, and a verifier that checks server certificates by
 * thumbprint.
 */
package com.vmware.vsphere.common.authz;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

/**
 * The trusted certificates and keys of this node.
 */
public interface SslTrustProvider {

   KeyStore getTrustStore();

   KeyStore.Entry getKeyStoreEntry(String alias);

   ThumbprintVerifier getThumbprintVerifier();
}
