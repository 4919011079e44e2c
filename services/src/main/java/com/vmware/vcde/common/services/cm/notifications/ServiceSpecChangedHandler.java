package com.vmware.vcde.common.services.cm.notifications;

/**
 * Classes implementing this interface should handle notifications regarding
 * changed ServiceSpec.
 */
public interface ServiceSpecChangedHandler extends CmNotificationsHandler {
}
