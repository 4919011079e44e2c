// Stand-in: vmomi client hook deciding on a server certificate by its thumbprint.
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public interface ThumbprintVerifier {

   /** Outcome of a thumbprint check. */
   enum Result {
      MATCH, MISMATCH, UNKNOWN
   }

   /**
    * @param thumbprint SHA-1 of the server certificate's DER form, upper-case hex pairs joined by
    *           ':'
    */
   Result verify(String thumbprint);

   /** Called once the server certificate was accepted; may still refuse it by throwing. */
   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
         boolean trustedChain, boolean verifiedAssertions) throws SSLException;
}
