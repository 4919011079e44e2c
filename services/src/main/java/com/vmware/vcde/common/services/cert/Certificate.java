/*
 * Holds a signed certificate chain: the signature algorithm and hex signature, plus the chain
 * split into one primary certificate and its intermediates. Identity queries and validation
 * delegate to CertUtils. validateCertificateChain records self-signed, expired and not-yet-valid
 * keys, and validateCertificateChainAgainst records an untrusted key when no path to the given
 * trusted certificates can be built. Each returns a CertValidateResult that holds this object as
 * its result.
 */
package com.vmware.vcde.common.services.cert;

import java.io.Serializable;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

   public class Certificate implements Serializable {
      private static final long serialVersionUID = 1L;

      private final String _algo;
      private final String _signatureHex;
      private final X509Certificate _primaryCert;
      private final List<X509Certificate> _intermediateCerts;

      /**
       * The last element becomes the primary and the rest stay in their original order as
       * intermediates: a chain [A, B, C] gives primary C and intermediates [A, B].
       */
      public Certificate(String algo, String signatureHex, List<X509Certificate> certChain) {
         if (certChain == null || certChain.size() == 0) {
            // One should check for certChain being null or empty before calling
            throw new RuntimeException("Invalid construction of Certificate");
         }

         _algo = algo;
         _signatureHex = signatureHex;
         _primaryCert = certChain.get(certChain.size() - 1);
         // A new list receives the certificate references, so later changes to certChain do not
         // alter this object.
         _intermediateCerts = new ArrayList<X509Certificate>(certChain.size());
         // Keep all the intermediates.
         _intermediateCerts.addAll(certChain);
         // Remove primary certs.
         _intermediateCerts.remove(_intermediateCerts.size() - 1);
      }

      public String getAlgo() { return _algo; }

      public String getSignatureHex() {
         return _signatureHex;
      }

      /**
       * The hex is decoded again on each call, and hexToRaw's even-length rule applies.
       */
      public byte[] getSignatureRaw() {
         return CertUtils.hexToRaw(_signatureHex);
      }

      /**
       * Returns the internal list itself, so changes made by a caller alter this object's chain.
       */
      public List<X509Certificate> getIntermediateCerts() {
         return _intermediateCerts;
      }

      public X509Certificate getPrimaryCertificate() {
         return _primaryCert;
      }

      /**
       * @return Signer of the primary certificate.
       */
      public String getIssuer() {
         return _primaryCert.getIssuerDN().getName();
      }

      /**
       * @return Issued to for the primary certificate.
       */
      public String getSubject() {
         return _primaryCert.getSubjectDN().getName();
      }

      /**
       * Check if the certificate chain is self signed.
       *
       * @return True if the certificate is self-signed.
       */
      public Boolean isSelfSigned() {
         return CertUtils.isSelfSigned(_primaryCert,
            _intermediateCerts);
      }

      /**
       * Verifies the digital chain of this object's certificate contains no immediate errors.
       *
       * @return The validation result holding this certificate and any errors found
       */
      public CertValidateResult<Certificate> validateCertificateChain() {
         CertValidateResult<Certificate> result = new CertValidateResult<Certificate>();
         result.setResult(this);

         // The three checks are independent, so one chain can collect several keys, and all three
         // are in ACKNOWLEDGE_WARNING_SET, so hasFatalError stays false here. A verification
         // failure other than a key or signature mismatch escapes as
         // CertificateValidationException.
         if (CertUtils.isSelfSigned(_primaryCert, _intermediateCerts)) {
            result.addError(CertificateMessageKeys.CERTIFICATE_SELF_SIGNED);
         }

         if (CertUtils.isExpired(_primaryCert, _intermediateCerts)) {
            result.addError(CertificateMessageKeys.CERTIFICATE_EXPIRED);
         }

         if (CertUtils.isFuture(_primaryCert, _intermediateCerts)) {
            result.addError(CertificateMessageKeys.CERTIFICATE_FUTURE);
         }

         return result;
      }

      /**
       * Checks that the certificate chain can be built up to one of the trusted certificates.
       *
       * @param trustedCerts
       * @return The validation result holding this certificate and any errors found
       */
      public CertValidateResult<Certificate> validateCertificateChainAgainst(List<X509Certificate> trustedCerts) {
         CertValidateResult<Certificate> result = new CertValidateResult<Certificate>();
         result.setResult(this);

         X509Certificate primaryCertificate = getPrimaryCertificate();
         List<X509Certificate> intermediateCerts = getIntermediateCerts();

         // Build the certificate path against the trusted certificates
         CertPath certPath = CertUtils.buildCertificatePath(
            primaryCertificate,
            intermediateCerts,
            trustedCerts);

         // A null path covers both a chain that cannot reach the trusted certificates and an empty
         // trusted list.
         if (certPath == null) {
            result.addError(CertificateMessageKeys.CERTIFICATE_UNTRUSTED);
         }

         return result;
      }

      @Override
      public String toString() {
         return new StringBuilder("Certificate [_algo=").append(_algo)
               .append(", _signatureHex=").append(_signatureHex)
               .append(", _primaryCert=").append(_primaryCert)
               .append(", _intermediateCerts=").append(_intermediateCerts)
               .append("]").toString();
      }


      /**
       * Return the localized message of the passed-in CertificateMessageKeys.
       *
       * @param certMessage
       * @return Return the localized message.
       */
      public static String getLocalizeMessage(CertificateMessageKeys certMessage) {
         // Gives the same default message text that getErrorMessages joins.
         return certMessage.getLocalizable().getDefaultMessage();
      }
   }
