// Stand-in: vAPI runtime interface of the management platform (no registry serves it).
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** Something that answers vAPI calls: a server, a connection to one, or a decorator of either. */
public interface ApiProvider {

   /**
    * Invokes the operation; the answer (a result or an error result) comes through the handle,
    * on this thread or another one. A connection's provider that cannot reach its server throws
    * ServiceUnavailable at once instead.
    */
   void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle);
}
