/*
 * Each constant is a message key whose bundle key, default text and localizable message come from
 * a MessageKeysUtil. That helper is built for the constant and for the vsphere-cs-lib bundle.
 */
package com.vmware.vsphere.common.sessions;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Keys of the messages of the session limits.
 *
 * All keys must be added here, no direct use of strings allowed.
 */
public enum MessageKeys implements BaseMessageKeys {
   total_session_count_exceeded,
   user_session_count_exceeded;

   /**
    * Created for each constant during enum initialization, so each helper is bound to its own
    * constant.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(this, "vsphere-cs-lib");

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
