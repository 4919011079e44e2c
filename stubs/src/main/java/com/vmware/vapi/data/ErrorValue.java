// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** An error reported by an operation; its name is the vAPI error name. */
public final class ErrorValue extends StructValue {

   public ErrorValue(String name) {
      super(name);
   }
}
