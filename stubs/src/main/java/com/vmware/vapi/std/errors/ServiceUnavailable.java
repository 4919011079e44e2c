// Stand-in: vAPI standard type of the management platform (no registry serves it).
package com.vmware.vapi.std.errors;

/** The service cannot answer now (not reachable, overloaded, or its connection is closed). */
public class ServiceUnavailable extends Error {
   private static final long serialVersionUID = 1L;
}
