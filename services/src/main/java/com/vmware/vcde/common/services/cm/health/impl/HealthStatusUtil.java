package com.vmware.vcde.common.services.cm.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Health Status Util class provides the utility classes used by health status resources.
 */
public class HealthStatusUtil {
   /**
    * Severity rank of each status code; a higher value is worse.
    */
   static final Map<HealthStatus.Code, Integer> statusValuesMap = Collections.unmodifiableMap(
           new HashMap<HealthStatus.Code, Integer>() {
              private static final long serialVersionUID = 1L;

              {
                 // A code missing from this map makes returnWorseCode fail when it unboxes the
                 // null rank.
                 put(HealthStatus.Code.GREEN, 0);
                 put(HealthStatus.Code.UNSUPPORTED, 10);
                 put(HealthStatus.Code.UNKNOWN, 20);
                 put(HealthStatus.Code.FAILED, 30);
                 put(HealthStatus.Code.YELLOW, 40);
                 put(HealthStatus.Code.ORANGE, 50);
                 put(HealthStatus.Code.RED, 60);
              }
           });

   /**
    * Helper method to merge all health statuses. Worst status wins.
    *
    * @param statuses
    *           list of statuses reported by all health reporters.
    */
   public static HealthStatusServlet.StatusInfo mergeStatus(List<HealthStatusServlet.StatusInfo> statuses) {
      // Starts at GREEN, so an empty list merges to GREEN with no messages.
      HealthStatus.Code worstCode = HealthStatus.Code.GREEN;
      List<LocalizableMessage> msgs = new ArrayList<>();
      for (HealthStatusServlet.StatusInfo info : statuses) {
         worstCode = returnWorseCode(worstCode, info._statusCode);
         if (info._messages != null) {
            // Messages from all reporters are kept in input order, not only those from the worst
            // one.
            msgs.addAll(Arrays.asList(info._messages));
         }
      }
      return new HealthStatusServlet.StatusInfo(worstCode, msgs.toArray(new LocalizableMessage[0]));
   }

   /**
    * Method to compare two statuses and return the worse health status status.
    *
    * @param c1
    *           code 1
    * @param c2
    *           code 2
    * @return worst code.
    */
   public static HealthStatus.Code returnWorseCode(HealthStatus.Code c1, HealthStatus.Code c2) {
      // Strictly greater keeps c1, and equal ranks return c2. Example: YELLOW (40) against RED
      // (60) gives RED.
      return statusValuesMap.get(c1) > statusValuesMap.get(c2) ? c1 : c2;
   }
}
