// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl;

public interface KeyAnyValue {
   String getKey();

   void setKey(String key);

   Object getValue();

   void setValue(Object value);
}
