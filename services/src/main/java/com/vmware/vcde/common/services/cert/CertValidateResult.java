/*
 * Collects the error keys found while validating a certificate, together with the object that was
 * validated. Checks create one result, set the validated value, and add keys. Callers then use
 * hasFatalError to tell blocking errors from the keys in ACKNOWLEDGE_WARNING_SET. addResult merges
 * another result's errors into this one.
 */
package com.vmware.vcde.common.services.cert;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

   public class CertValidateResult<T> implements Serializable {
      private static final long serialVersionUID = 1L;
      private static final Logger logger = LoggerHelper.getLogger(CertValidateResult.class);

      // certErrs stores all errors related to certificate validation of the current object.
      private final List<CertificateMessageKeys> certErrs;

      // result stores the validated object.
      private T result;
      public CertValidateResult() {
         certErrs = new ArrayList<CertificateMessageKeys>();
      }

      /**
       * A read-only view backed by the list, so errors added later show through it.
       */
      public Collection<CertificateMessageKeys> getErrors() {
         return Collections.unmodifiableCollection(certErrs);
      }

      public void addError(CertificateMessageKeys error) {
         certErrs.add(error);
      }

      /**
       * A null collection fails on isEmpty. Duplicates are kept, because errors are held in a
       * list.
       */
      public void addErrors(Collection<CertificateMessageKeys> errs) {
         if (!errs.isEmpty()) {
            certErrs.addAll(errs);
         }
      }

      public boolean hasErrors() {
         return !certErrs.isEmpty();
      }

      /**
       * For example, errors [CERTIFICATE_SELF_SIGNED, CERTIFICATE_EXPIRED] give false because both
       * are acknowledgeable, while [CERTIFICATE_EXPIRED, CERTIFICATE_INVALID_SIGNATURE] give true
       * on the second key.
       */
      public boolean hasFatalError() {
         if (certErrs.isEmpty()) {
            return false;
         }

         // Return true if there are any unacknowledged warning, not part of ACKNOWLEDGE_WARNING_SET.
         for (CertificateMessageKeys certMsg : certErrs) {
            if (!ACKNOWLEDGE_WARNING_SET.contains(certMsg)) {
               return true;
            }
         }
         return false;
      }

      /**
       * Joins each key's default message with a trailing space; no errors give an empty string.
       */
      public String getErrorMessages() {
         StringBuilder errMsg = new StringBuilder("");
         for (CertificateMessageKeys certMsg: certErrs) {
            errMsg.append(certMsg.getLocalizable().getDefaultMessage());
            errMsg.append(" ");
         }

         return errMsg.toString();
      }

      // Continue to point to the same result.
      public void addResult(CertValidateResult<?> result) {
         this.addErrors(result.getErrors());
      }

      public T getResult() {
         // Returns the value even when errors exist and only logs a warning, so callers must check
         // the errors themselves.
         if (!certErrs.isEmpty()) {
            logger.warn("CertValidateResult - getResult called - certErrs existed");
         }
         return result;
      }

      public void setResult(T newResult) {
         result = newResult;
      }

      @Override
      public String toString() {
         return new ToStringBuilder(this)
            .append("result", result)
            .append("certErrs", certErrs)
            .toString();
      }

      // Certificate validation acknowledge errors.
      public static final HashSet<CertificateMessageKeys> ACKNOWLEDGE_WARNING_SET =
            new HashSet<>(Arrays.asList(
                  CertificateMessageKeys.CERTIFICATE_SELF_SIGNED,
                  CertificateMessageKeys.CERTIFICATE_EXPIRED,
                  CertificateMessageKeys.CERTIFICATE_FUTURE,
                  CertificateMessageKeys.CERTIFICATE_UNTRUSTED)
                  );
   }
