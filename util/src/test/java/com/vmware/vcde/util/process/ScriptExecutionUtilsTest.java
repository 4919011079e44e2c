/*
 * Runs real shell commands through ScriptExecutionUtils to check several behaviours. These are the
 * exit code, output lines joined with "; ", output large enough that it must be drained while the
 * process runs, and the ScriptException thrown on a timeout or when the command cannot start.
 */
package com.vmware.vcde.util.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ScriptExecutionUtilsTest {

   @Test
   void exitCodeAndOutputLinesJoined() throws Exception {
      ScriptExecutionResult result = ScriptExecutionUtils.createCallableForScript("test",
            new ProcessBuilder("sh", "-c", "echo a; echo b; exit 3")).call();
      assertEquals(3, result.getReturnCode());
      assertEquals("a; b", result.getOutput());
   }

   @Test
   void outputLargerThanThePipeIsRead() {
      ScriptExecutionResult result = ScriptExecutionUtils.runScriptProcess("test",
            new ProcessBuilder("sh", "-c", "yes | head -n 100000"), 5000);
      assertEquals(0, result.getReturnCode());
      // 100000 one-character lines joined by 99999 two-character separators give 299998
      // characters.
      assertEquals(100000 + 2 * 99999, result.getOutput().length());
   }

   @Test
   void commandPastItsTimeLimitFails() {
      assertThrows(ScriptException.class, () -> ScriptExecutionUtils.runScriptProcess("test",
            new ProcessBuilder("sleep", "5"), 200));
   }

   @Test
   void commandThatCannotStartFails() {
      assertThrows(ScriptException.class, () -> ScriptExecutionUtils.runScriptProcess("test",
            new ProcessBuilder("/nonexistent/command")));
   }
}
