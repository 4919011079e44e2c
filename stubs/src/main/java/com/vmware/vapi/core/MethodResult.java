// Stand-in: vAPI runtime type of the management platform (no registry serves it).
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;

/** The answer of an operation: its output, or the error it reported (never both). */
public final class MethodResult {
   private final DataValue output;
   private final ErrorValue error;

   public MethodResult(DataValue output, ErrorValue error) {
      if ((output == null) == (error == null)) {
         throw new IllegalArgumentException("A result has either an output or an error");
      }
      this.output = output;
      this.error = error;
   }

   public static MethodResult newResult(DataValue output) {
      return new MethodResult(output, null);
   }

   public static MethodResult newErrorResult(ErrorValue error) {
      return new MethodResult(null, error);
   }

   public DataValue getOutput() {
      return output;
   }

   /** @return the error, whose name is the vAPI name such as com.vmware.vapi.std.errors.not_found */
   public ErrorValue getError() {
      return error;
   }
}
