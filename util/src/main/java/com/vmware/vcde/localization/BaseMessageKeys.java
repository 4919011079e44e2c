package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

/**
 * A key of a message bundle. Enums of keys implement it and delegate to a {@link MessageKeysUtil}
 * bound to the constant, so that no bundle key is written as a string.
 */
public interface BaseMessageKeys {

   /**
    * @return the key of the message in its bundle
    */
   String getBundleKey();

   /**
    * @param args the arguments formatted into the message
    * @return the default text of the message with the arguments filled in
    */
   String getDefault(Object... args);

   /**
    * @param args the arguments formatted into the message
    * @return the localizable message: bundle key, default text and arguments
    */
   LocalizableMessage getLocalizable(Object... args);
}
