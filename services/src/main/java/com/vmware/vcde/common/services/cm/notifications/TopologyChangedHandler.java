package com.vmware.vcde.common.services.cm.notifications;

/**
 * Classes implementing this interface should handle notifications regarding TopologyChanges.
 */
public interface TopologyChangedHandler extends CmNotificationsHandler {
}
