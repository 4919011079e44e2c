// Stand-in: vAPI bindings type model of the management platform (no registry serves it).
package com.vmware.vapi.bindings.type;

/** The vAPI type of a field or value. */
public interface Type {
}
