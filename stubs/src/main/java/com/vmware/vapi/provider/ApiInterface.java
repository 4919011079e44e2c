// Stand-in: vAPI provider interface of the management platform (no registry serves it).
package com.vmware.vapi.provider;

import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;

/** One vAPI interface of a provider, described by its identifier and definition. */
public interface ApiInterface {

   InterfaceIdentifier getIdentifier();

   InterfaceDefinition getDefinition();
}
