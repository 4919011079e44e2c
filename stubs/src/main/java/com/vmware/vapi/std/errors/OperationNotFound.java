// Stand-in: vAPI standard type of the management platform (no registry serves it).
package com.vmware.vapi.std.errors;

public class OperationNotFound extends Error {
   private static final long serialVersionUID = 1L;
}
