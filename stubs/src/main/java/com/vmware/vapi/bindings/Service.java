// Stand-in: vAPI bindings interface of the management platform (no registry serves it).
package com.vmware.vapi.bindings;

/** Marks a vAPI service interface; StubFactory makes client stubs of such interfaces. */
public interface Service {
}
