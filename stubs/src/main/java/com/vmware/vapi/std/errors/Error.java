// Stand-in: vAPI standard type of the management platform (no registry serves it).
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

/** Base of the vAPI standard errors: a mutable list of messages and optional data. */
public class Error extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private List<LocalizableMessage> messages = new ArrayList<>();
   private Object data;

   public List<LocalizableMessage> getMessages() {
      return messages;
   }

   public void setMessages(List<LocalizableMessage> messages) {
      this.messages = messages;
   }

   public Object getData() {
      return data;
   }

   public void setData(Object data) {
      this.data = data;
   }

   @Override
   public String getMessage() {
      return messages == null || messages.isEmpty() ? null : messages.toString();
   }
}
