// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MethodNotFound extends InvalidRequest {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference receiver;
   private String method;

   public MethodNotFound() {
   }

   public MethodNotFound(ManagedObjectReference receiver, String method) {
      this.receiver = receiver;
      this.method = method;
   }

   public ManagedObjectReference getReceiver() {
      return receiver;
   }

   public String getMethod() {
      return method;
   }
}
