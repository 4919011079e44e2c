/*
 * Checks the file-extension helpers and ExceptionUtils.unwrap. The extension is the text from the
 * last dot, or null when there is none, and the type checks ignore case and accept null. Unwrap
 * returns an ExecutionException's cause, or the exception itself when it has no cause.
 */
package com.vmware.vcde.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ExtensionUtilsTest {

   @Test
   void extensionsAndUnwrap() {
      assertEquals(".gz", ExtensionUtils.getFileExtension("a.tar.gz"));
      assertNull(ExtensionUtils.getFileExtension("README"));
      assertTrue(ExtensionUtils.isCertificateFile("key.CERT"));
      assertTrue(ExtensionUtils.isOvfFile("vm.ovf"));
      assertFalse(ExtensionUtils.isOvfFile(null));

      IllegalStateException cause = new IllegalStateException();
      assertSame(cause, ExceptionUtils.unwrap(new ExecutionException(cause)));
      ExecutionException causeless = new ExecutionException("x", null);
      assertSame(causeless, ExceptionUtils.unwrap(causeless));
   }
}
