// Stand-in: component-manager health endpoint; only its status report type is used.
package com.vmware.cis.cm.common.endpoint;

import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.util.Arrays;

public abstract class HealthStatusServlet {

   /** A health report: the status code and the messages explaining it. */
   public static class StatusInfo {
      public final HealthStatus.Code _statusCode;
      public final LocalizableMessage[] _messages;

      public StatusInfo(HealthStatus.Code statusCode, LocalizableMessage[] messages) {
         this._statusCode = statusCode;
         this._messages = messages;
      }

      @Override
      public String toString() {
         StringBuilder text = new StringBuilder("StatusInfo[").append(_statusCode);
         if (_messages != null) {
            Arrays.stream(_messages).forEach(m -> text.append(", ").append(m == null ? null
                  : m.getKey() + ": " + m.getMessage()));
         }
         return text.append("]").toString();
      }
   }
}
