// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl;

/** Base of the vmodl faults: localized fault messages, an optional message and cause. */
public class MethodFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private LocalizableMessage[] faultMessage;
   private String message;
   private Exception faultCause;

   public MethodFault() {
   }

   public MethodFault(String message) {
      this.message = message;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }

   public Exception getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Exception faultCause) {
      this.faultCause = faultCause;
   }
}
