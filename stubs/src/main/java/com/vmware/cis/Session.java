// Stand-in: binding of the session service of the management platform's vAPI endpoints (no
// registry serves it).
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;

/**
 * Sessions of a vAPI endpoint: create with a SAML token gives a session id; get and delete act
 * on the session of the call's session id.
 */
public interface Session extends Service, SessionTypes {

   char[] create();

   /** Describes the current session and refreshes its last access time. */
   Info get();

   /** Ends the current session. */
   void delete();
}
