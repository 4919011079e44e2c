// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class LocalizableMessageImpl implements LocalizableMessage {
   private String key;
   private String message;
   private KeyAnyValue[] arg;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public KeyAnyValue[] getArg() {
      return arg;
   }

   public void setArg(KeyAnyValue[] arg) {
      this.arg = arg;
   }
}
