/*
 * Checks a server certificate thumbprint against a fixed list supplied at construction and reports
 * a match, a mismatch, or unknown when no thumbprint is given; the post-handshake callback does no
 * further work.
 */
package com.vmware.vcde.common.services.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Verify the cert thumbprint with known thumbprints.
 */
public class AllowKnownThumbprintVerifier implements ThumbprintVerifier {

   private String[] _knownThumbprints;

   public AllowKnownThumbprintVerifier(String[] knownThumbprints) {
      this._knownThumbprints = knownThumbprints;
   }

   @Override
   public Result verify(String thumbprint) {
      if (thumbprint == null) {
         return Result.UNKNOWN;
      }
      // Comparison is exact String.equals, so case or separator differences count as a mismatch,
      // e.g. "AB:CD" against "ab:cd".
      for (String knownThumbprint : _knownThumbprints) {
         if (knownThumbprint.equals(thumbprint)) {
            return Result.MATCH;
         }
      }
      return Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint,
                         Result verifyResult, boolean trustedChain,
                         boolean verifiedAssertions)
         throws SSLException {

   }
}
