// Stand-in: vAPI bindings interface of the management platform (no registry serves it).
package com.vmware.vapi.bindings;

/** A vAPI structure binding: a Java bean whose properties are the structure's fields. */
public interface Structure {
}
