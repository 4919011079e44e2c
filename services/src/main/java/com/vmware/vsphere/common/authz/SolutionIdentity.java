/*
 * Exposes a certificate and a private key through two getters; the interface sets no rule on how
 * they are loaded.
 */
package com.vmware.vsphere.common.authz;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The key and certificate the solution user signs in with.
 */
public interface SolutionIdentity {

   X509Certificate getCertificate();

   PrivateKey getPrivateKey();
}
