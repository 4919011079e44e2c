/*
 * Tests HealthStatusUtil on two points. returnWorseCode must rank health codes by one fixed
 * severity order, whichever argument comes first. mergeStatus must reduce several reports to the
 * worst code and every message, kept in list order. An empty list must give GREEN with no
 * messages.
 */
package com.vmware.vcde.common.services.cm.health.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus.Code;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

class HealthStatusUtilTest {

   @Test
   void worseCodeFollowsTheSeverityOrder() {
      // The codes run from least to most severe as this test expects them. For example, FAILED
      // ranks below YELLOW, so returnWorseCode(FAILED, YELLOW) and returnWorseCode(YELLOW, FAILED)
      // must both give YELLOW.
      Code[] bestToWorst = { Code.GREEN, Code.UNSUPPORTED, Code.UNKNOWN, Code.FAILED, Code.YELLOW,
            Code.ORANGE, Code.RED };
      for (int i = 0; i < bestToWorst.length; i++) {
         // j starts at i, so each code is also paired with itself and must come back unchanged.
         // Checking both argument orders makes sure the result does not depend on position.
         for (int j = i; j < bestToWorst.length; j++) {
            assertEquals(bestToWorst[j], HealthStatusUtil.returnWorseCode(bestToWorst[i], bestToWorst[j]));
            assertEquals(bestToWorst[j], HealthStatusUtil.returnWorseCode(bestToWorst[j], bestToWorst[i]));
         }
      }
   }

   @Test
   void mergeGivesTheWorstCodeAndEveryMessage() {
      LocalizableMessage down = MessageKeys.db_connection_failure.getVimLocalizableMessage("down");
      LocalizableMessage failed = MessageKeys.db_unknown_access_error.getVimLocalizableMessage("x");
      // The GREEN report carries a null message array, which the merge must skip without failing.
      // So the expected messages are only those of the YELLOW and RED reports, in their list
      // order.
      StatusInfo merged = HealthStatusUtil.mergeStatus(List.of(
            new StatusInfo(Code.YELLOW, new LocalizableMessage[] { down }),
            new StatusInfo(Code.RED, new LocalizableMessage[] { failed }),
            new StatusInfo(Code.GREEN, null)));
      assertEquals(Code.RED, merged._statusCode);
      assertArrayEquals(new LocalizableMessage[] { down, failed }, merged._messages);

      StatusInfo none = HealthStatusUtil.mergeStatus(List.of());
      assertEquals(Code.GREEN, none._statusCode);
      assertEquals(0, none._messages.length);
   }
}
