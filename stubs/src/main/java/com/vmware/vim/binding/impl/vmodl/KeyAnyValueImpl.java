// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class KeyAnyValueImpl implements KeyAnyValue {
   private String key;
   private Object value;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
