// Stand-in: vAPI standard type of the management platform (no registry serves it).
package com.vmware.vapi.std;

import java.util.List;

/** A message with its id, default text and the arguments filled into it. */
public class LocalizableMessage {
   private final String id;
   private final String defaultMessage;
   private final List<String> args;

   public LocalizableMessage(String id, String defaultMessage, List<String> args) {
      this.id = id;
      this.defaultMessage = defaultMessage;
      this.args = args;
   }

   public String getId() {
      return id;
   }

   public String getDefaultMessage() {
      return defaultMessage;
   }

   public List<String> getArgs() {
      return args;
   }

   @Override
   public String toString() {
      return id + ": " + defaultMessage;
   }
}
