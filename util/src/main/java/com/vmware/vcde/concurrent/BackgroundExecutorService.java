package com.vmware.vcde.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The shared executor of background and periodic tasks (bean "backgroundExecutorService").
 */
public interface BackgroundExecutorService extends ScheduledExecutorService {
}
