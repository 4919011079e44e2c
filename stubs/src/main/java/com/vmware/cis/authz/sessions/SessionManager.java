// Stand-in: binding of the session service of the authorization vAPI endpoint of the management
// platform (no registry serves it).
package com.vmware.cis.authz.sessions;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

/**
 * Logs in: a call authenticated by a SAML token gets a session id for later calls. Both forms
 * exist because SessionEstablishingApiProvider checks for the first and calls the second.
 */
public interface SessionManager extends Service {

   char[] create();

   void create(AsyncCallback<char[]> asyncCallback);
}
