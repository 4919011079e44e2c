// Stand-in: the connection details of a vmomi client (its server's endpoint URL).
package com.vmware.vim.vmomi.client;

import java.net.URI;

public interface ClientBinding {

   /** @return the URL of the server the client talks to */
   URI getEndpointUri();
}
