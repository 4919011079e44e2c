// Stand-in: vAPI protocol interface of the management platform (no registry serves it).
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

/** A connection to a vAPI endpoint; its provider sends calls to the server. */
public interface ProtocolConnection {

   ApiProvider getApiProvider();

   /** Closes the connection; later calls fail with ServiceUnavailable. */
   void disconnect();
}
