package com.vmware.vcde.common.services.cm.notifications;

/**
 * Classes implementing this interface should handle notifications regarding
 * changed ServiceHealth.
 */
public interface ServiceHealthChangedHandler extends CmNotificationsHandler {
}
