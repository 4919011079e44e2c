/*
 * Grants or revokes default permissions for inventory resources that were recorded as changed but
 * not yet authorized. When the Spring context is refreshed, onApplicationEvent schedules run on
 * the background executor, but only if some component lists binding classes that need permission.
 * Each run fetches up to batchSize dirty markers. For CREATE markers it asks the authorization
 * helper to add admin ACLs, and for DELETE markers to reset them, then flags the processed markers
 * and saves them in one update. A failure stops the batch, but markers handled before it are still
 * saved, and the rest stay unflagged.
 */
package com.vmware.vcde.ispublishing.impl;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.ispublishing.AuthorizationPublishingUtil;
import com.vmware.vcde.ispublishing.ChangeManager;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.VsphereIsLibConfig;
import com.vmware.vcde.ispublishing.exceptions.ProviderUpdateException;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vcde.ispublishing.provider.ProviderConfigManager;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vsphere.common.impl.PrincipalIdImpl;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class AuthorizationPublishingRunnable implements Runnable, ApplicationListener<ContextRefreshedEvent>  {

    private static final Logger logger = LoggerHelper.getLogger(AuthorizationPublishingRunnable.class.getName());

    @Autowired
    private VsphereIsLibConfig vsphereIsLibConfig;

    @Autowired
    private AuthorizationPublishingUtil authzHandler;

    @Autowired
    private PublishingFramework publishingFramework;

    @Autowired
    private ProviderConfigManager providerConfigManager;

    @Autowired
    @Qualifier("backgroundExecutorService")
    private BackgroundExecutorService backgroundExecutorService;

    /**
     * Seconds between runs once scheduled; the first run comes 60 seconds after the refresh event.
     */
    private final int MONITOR_INTERVAL_SECONDS = 300;

    /**
     * Maximum number of dirty markers fetched and processed in one run.
     */
    private int batchSize;

    public AuthorizationPublishingRunnable(int batchSize) {
        this.batchSize = batchSize;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        // Gives the run an operation id for logging when none is set; paired with
        // Activation.clear() in the finally block.
        Activation.generateOperationIdIfUnset();
        logger.debug("Executing authZ handler job");

        // Holds only markers that were fully handled, so the final update persists just those even
        // if a later marker throws.
        List<DirtyMarkerModel> updatedModels = new ArrayList<DirtyMarkerModel>();
        List<DirtyMarkerModel> models = null; 
        try {
            models = vsphereIsLibConfig.getDirtyMarkerDao().getDirtyMarkersNeedPermission(batchSize);
            for (DirtyMarkerModel model : models) {
                PullProviderComponentSettings settings = publishingFramework.getPullProviderComponentSettings(model.getProviderId());
                // With no settings for the provider, no authorization call is made, but the marker
                // is still flagged and saved below.
                if (settings != null) {
                    Class<? extends Structure> clazz = settings.getBindingClassFromString(model.getBindingClassName());
                    PrincipalIdImpl ownerPrincipal = null;
                    // Change types other than CREATE or DELETE make no authorization call; the
                    // marker is only flagged.
                    if (model.getChangeType().equals(ChangeManager.ChangeType.CREATE.toString())) {
                        String owner = model.getOwner();
                        if (StringUtils.isNotEmpty(owner)) {
                            // Owner must be "name@domain", split at the first '@': "user@domain"
                            // gives name "user" and domain "domain". With no '@', or a leading
                            // '@', ownerPrincipal stays null and only the solution user gets an ACL.
                            int index = owner.indexOf('@');
                            if (index > 0) {
                                ownerPrincipal = new PrincipalIdImpl(owner.substring(0, index), owner.substring(index + 1));
                            }
                        } else {
                            logger.debug("Dirty marker without owner: {0}", new Object[] {model.toString()});
                        }
                        // The owner may be null here; the helper then adds only the solution-user
                        // ACL, and it does nothing if the binding class needs no permission.
                        authzHandler.setDefaultAuthorization(clazz, model.getProviderId(), model.getResourceId(), ownerPrincipal);
                    } else if (model.getChangeType().equals(ChangeManager.ChangeType.DELETE.toString())) {
                        authzHandler.removeAuthorization(clazz, model.getProviderId(), model.getResourceId());
                    }
                }
                model.setPermissionAssigned(true);
                updatedModels.add(model);
            }
        } catch (ProviderUpdateException e) {
           // Both handlers only log, so no exception escapes run. The counts show how many markers
           // were done against the batch fetched: for example, 3 updated out of 10 if the fourth
           // marker threw.
           logger.debug(e, "Error in set/reset default permissions. Permissions updated: {0}, remaining: {1}",
                    updatedModels.size(), (models == null) ? 0 : models.size());
        } catch (Exception e) {
           logger.debug(e, "Error in set/reset default permissions. Permissions updated: {0}, remaining: {1}",
                 updatedModels.size(), (models == null) ? 0 : models.size());
        } finally {
            // Persists progress even after a mid-batch failure. A failed save is only logged,
            // which leaves those markers unflagged in the database.
            if (!updatedModels.isEmpty()) {
                try {
                    vsphereIsLibConfig.getDirtyMarkerDao().update(updatedModels);
                } catch (Exception e) {
                    logger.error(e, "Failed to persist the dirty marker into database: {0}", new Object[] {updatedModels});
                }
            }
            Activation.clear();
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        boolean runScheduleTask = false;
        // Stops at the first component whose settings list binding classes needing permission; if
        // none do, the task is never scheduled.
        for (String component : providerConfigManager.getComponents()) {
           PullProviderComponentSettings settings = providerConfigManager.getPullProviderSettings(component);
            if (!settings.getBindingClassesNeedPermission().isEmpty()) {
                runScheduleTask = true;
                break;
            }
        }
        if (runScheduleTask) {
            backgroundExecutorService.scheduleAtFixedRate(this, 60, MONITOR_INTERVAL_SECONDS, TimeUnit.SECONDS);
            logger.info("Scheduled AuthorizationPublishingRunnable to run every {0} seconds.", MONITOR_INTERVAL_SECONDS);
        } else {
            logger.info("AuthorizationPublishingRunnable is not needed");
        }
    }
}
