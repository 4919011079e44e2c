/*
 * Names the components that each get their own diagnostics logger.
 */
package com.vmware.vsphere.vcde.diagnostics;

/**
 * The components that report diagnostics.
 */
public enum ComponentType {
   IS_PUBLISHING
}
