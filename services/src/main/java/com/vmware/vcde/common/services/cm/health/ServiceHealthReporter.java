package com.vmware.vcde.common.services.cm.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.concurrent.Callable;

/**
 * Interface for component that reports a health status.
 */
public interface ServiceHealthReporter extends Callable<HealthStatusServlet.StatusInfo> {
}
