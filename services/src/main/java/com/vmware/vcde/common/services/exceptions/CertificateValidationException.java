/*
 * Unchecked exception for a certificate that fails validation; it can carry the validation result
 * to whoever catches it, and getCertValidationResult reads it back.
 */
package com.vmware.vcde.common.services.exceptions;

import com.vmware.vcde.common.services.cert.CertValidateResult;
import com.vmware.vcde.common.services.cert.Certificate;

/**
 * Invalid / malformed certificate
 *
 */
public class CertificateValidationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private CertValidateResult<Certificate> certResult = null;

   public CertificateValidationException() {
   }

   public CertificateValidationException(CertValidateResult<Certificate> certValidationResult) {
      certResult = certValidationResult;
   }

   public CertificateValidationException(String message) {
      super(message);
   }

   /**
    * Returns null when the exception was built with the no-argument or message constructor.
    */
   public CertValidateResult<Certificate> getCertValidationResult() {
      return certResult;
   }



}
