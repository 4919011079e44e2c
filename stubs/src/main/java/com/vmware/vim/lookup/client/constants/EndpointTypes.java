// Stand-in: lookup client constants: endpoint types of the single sign-on service.
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceEndpoint.EndpointProtocol;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;

public final class EndpointTypes {

   /** Security token service (WS-Trust). */
   public static final EndpointType SSO_STS =
         new EndpointType(EndpointProtocol.wsTrust.name(), "com.vmware.cis.cs.identity.sso");
   /** Single sign-on administration. */
   public static final EndpointType SSO_ADMIN =
         new EndpointType(EndpointProtocol.vmomi.name(), "com.vmware.cis.cs.identity.admin");

   private EndpointTypes() {
   }
}
