// Stand-in: vAPI request-signing interface of the management platform (no registry serves it).
package com.vmware.vapi.dsig.json;

import java.security.cert.X509Certificate;

/** Gives the certificates of the token service whose tokens are trusted. */
public interface StsTrustChain {

   X509Certificate[] getStsTrustChain();
}
