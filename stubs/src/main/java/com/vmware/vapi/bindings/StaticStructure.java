// Stand-in: vAPI bindings interface of the management platform (no registry serves it).
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.StructType;

/** A structure binding that knows its vAPI structure type. */
public interface StaticStructure extends Structure {

   StructType _getType();
}
