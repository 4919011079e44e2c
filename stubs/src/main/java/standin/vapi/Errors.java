// Stand-in infrastructure: builds vAPI standard errors with one message, for the connection and
// the server stand-ins.
package standin.vapi;

import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

public final class Errors {

   private Errors() {
   }

   /** An error of the class whose one message has the id and the text (also its default). */
   public static <T extends com.vmware.vapi.std.errors.Error> T error(Class<T> type, String id,
         String text) {
      try {
         T error = type.getDeclaredConstructor().newInstance();
         List<LocalizableMessage> messages = new ArrayList<>();
         messages.add(new LocalizableMessage(id, text, new ArrayList<>()));
         error.setMessages(messages);
         return error;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException(type.getName(), e);
      }
   }

   public static MethodResult result(com.vmware.vapi.std.errors.Error error) {
      return MethodResult.newErrorResult(DataConverter.toErrorValue(error));
   }
}
