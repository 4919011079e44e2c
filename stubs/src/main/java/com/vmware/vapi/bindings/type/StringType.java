// Stand-in: vAPI bindings type model of the management platform (no registry serves it).
package com.vmware.vapi.bindings.type;

/** A text value. */
public class StringType implements Type {
}
