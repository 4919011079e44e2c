/*
 * Enumerates the message keys for certificate validation outcomes, each with a numeric value.
 * Every constant owns a helper built from itself and a fixed bundle name. getBundleKey, getDefault
 * and getLocalizable only delegate to that helper. CertValidateResult stores these constants as
 * errors and treats four of them as acknowledgeable warnings. CERTIFICATE_UNKNOWN takes
 * Integer.MAX_VALUE as its value.
 */
package com.vmware.vcde.common.services.cert;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Keys used for returning/updating messages corresponding to Certificate State.
 * <p>
 * This class uses the pattern described in {@link BaseMessageKeys} to eliminate
 * implicit usage of property file keys.
 *
 */
public enum CertificateMessageKeys implements BaseMessageKeys {
   // Certificate has a missing digest field
   CERTIFICATE_MISSING_DIGEST(0),

   // Certificate has an invalid digest field
   CERTIFICATE_INVALID_DIGEST(1),

   // Certificate has an invalid certificate field
   CERTIFICATE_INVALID_CERTIFICATE(2),

   // Certificate has a missing certificate field
   CERTIFICATE_MISSING_CERTIFICATE(3),

   // Certificate has an unsupported algorithm field
   CERTIFICATE_UNSUPPORTED_ALGORITHM(4),

   // Certificate has an invalid signature field
   CERTIFICATE_INVALID_SIGNATURE(5),

   // Certificate has an self signed signature field
   CERTIFICATE_SELF_SIGNED(6),

   // Certificate has an untrusted signature field
   CERTIFICATE_UNTRUSTED(7),

   // Certificate has an expired signature field
   CERTIFICATE_EXPIRED(8),

   // Certificate has an invalid future date
   CERTIFICATE_FUTURE(9),

   // Certificate has an certificate exception
   CERTIFICATE_GENERAL_EXCEPTION(10),

   // Certificate has no trusted certificate
   CERTIFICATE_NO_TRUSTEDCERT_FOUND(10),

   // Certificate is not found or Certificate not obtained
   CERTIFICATE_UNKNOWN(Integer.MAX_VALUE);


   // Numeric value of the key.
   private int value;

   /**
    * Built while each constant initialises, using that constant, so every key resolves messages
    * through its own helper.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(this, "vsphere-cs-lib");

   private CertificateMessageKeys() {}

   private CertificateMessageKeys(int value) {
      this.value = value;
   }

   public int getValue() {
      return value;
   }

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(Object... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(Object... args) {
      return util.getLocalizable(args);
   }
}
