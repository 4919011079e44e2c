// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/**
 * A value as it travels between a vAPI client and server: structures, lists, optionals and
 * primitives, independent of the Java binding classes on either side.
 */
public abstract class DataValue {
}
