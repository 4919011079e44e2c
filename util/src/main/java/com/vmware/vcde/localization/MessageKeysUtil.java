/*
 * Turns one enum constant into a bundle key, then resolves its default text from the named bundle,
 * falling back to the key itself; a message enum holds one instance per constant.
 */
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves one key of a message enum in the bundle of a project. The bundle key is the enum's
 * class name and the constant's name, e.g. {@code com.vmware.vcde.util.MessageKeys.not_found}.
 */
public class MessageKeysUtil {

   private final String bundleKey;
   private final String bundleName;

   /**
    * @param key the enum constant (its own methods are not called, it is still being built)
    * @param bundleName the base name of the bundle, e.g. "vsphere-cs-lib"
    */
   public MessageKeysUtil(BaseMessageKeys key, String bundleName) {
      // Only an enum constant works here; anything else throws ClassCastException.
      // getDeclaringClass gives the enum type even for a constant with its own body.
      Enum<?> constant = (Enum<?>) key;
      this.bundleKey = constant.getDeclaringClass().getName() + "." + constant.name();
      this.bundleName = bundleName;
   }

   public String getBundleKey() {
      return bundleKey;
   }

   public String getDefault(Object... args) {
      String text;
      try {
         // A missing bundle and a missing key both raise MissingResourceException, so either way
         // the text falls back to the bundle key.
         text = ResourceBundle.getBundle(bundleName, Locale.ROOT).getString(bundleKey);
      } catch (MissingResourceException e) {
         text = bundleKey;
      }
      // MessageFormat runs only when there are arguments, e.g. "Not found: {0}" with "vm-1" gives
      // "Not found: vm-1"; without arguments, quotes and braces stay literal.
      return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
   }

   public LocalizableMessage getLocalizable(Object... args) {
      List<String> stringArgs = new ArrayList<>();
      if (args != null) {
         for (Object arg : args) {
            // String.valueOf turns a null argument into "null" instead of failing.
            stringArgs.add(String.valueOf(arg));
         }
      }
      return new LocalizableMessage(bundleKey, getDefault(args), stringArgs);
   }
}
