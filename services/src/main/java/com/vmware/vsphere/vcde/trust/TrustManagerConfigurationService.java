package com.vmware.vsphere.vcde.trust;

import javax.net.ssl.X509TrustManager;

/**
 * Gives the trust manager that decides which server certificates are trusted.
 */
public interface TrustManagerConfigurationService {

   /**
    * The interface's only method; it returns the trust manager that callers use to check server
    * certificates.
    */
   X509TrustManager getTrustManager();
}
