// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl;

public interface LocalizableMessage {
   String getKey();

   void setKey(String key);

   String getMessage();

   void setMessage(String message);

   KeyAnyValue[] getArg();

   void setArg(KeyAnyValue[] arg);
}
