/*
 * Units offered to diagnostic timers; milliseconds is the only one.
 */
package com.vmware.vsphere.vcde.diagnostics;

/**
 * Units of diagnostic timers.
 */
public enum Unit {
   MILLISECONDS
}
