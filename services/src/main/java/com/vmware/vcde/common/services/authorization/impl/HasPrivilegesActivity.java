/*
 * Asks the authorization service whether a user name together with group names holds a list of
 * privileges on one resource, as a two-phase activity. phaseBegin sends an asynchronous
 * hasPrivileges query and registers its future. phaseFinish reads the Boolean from that future and
 * finishes with it, or with an InternalServerError.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authz.PrivilegeTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.authorization.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

public class HasPrivilegesActivity extends SimpleActivity<Boolean> {

    private static final Logger logger = LoggerHelper.getLogger(HasPrivilegesActivity.class.getName());
    /**
     * Phase handle used to name the next phase to run.
     */
    private static final HasPrivilegesActivity PHASES = Phases.of(HasPrivilegesActivity.class);
    private static final String HAS_PRIVILEGES_FUTURE = "HasPrivilegesFuture";

    @Autowired
    private AuthzVapiFactory authzVapiFactory;

    private String resourceId;
    private String userName;
    private List<String> groupNames;
    private List<String> privileges;

    public HasPrivilegesActivity() {
    }

    /**
     * Gives the activity a random UUID as its id. The group names go into the query spec, while
     * the privileges are sent as a separate argument.
     */
    public HasPrivilegesActivity(final String resourceId, final String userName, final List<String> groupNames, final List<String> privileges) {
        super(UUID.randomUUID().toString(), resourceId);
        this.resourceId = resourceId;
        this.userName = userName;
        this.groupNames = groupNames;
        this.privileges = privileges;
    }

    public Phase phaseBegin() {
        try {
            DynamicID dynResourceId = new DynamicID();
            dynResourceId.setType("Any");
            dynResourceId.setId(resourceId);

            PrivilegeTypes.QuerySpec querySpec = new PrivilegeTypes.QuerySpec();
            querySpec.setResourceId(dynResourceId);
            querySpec.setUserName(userName);
            querySpec.setGroupName(groupNames);

            AsyncCallbackFuture<Boolean> asyncCallback = new AsyncCallbackFuture<>();
            authzVapiFactory.getPrivilegeStub().hasPrivileges(querySpec, privileges, asyncCallback);

            registerFuture(HAS_PRIVILEGES_FUTURE, asyncCallback);

            // Hands control to phaseFinish, which reads the future registered just above.
            return PHASES.phaseFinish();
        } catch (final ServiceUnavailable ex) {
            return finish(ex);
        } catch (final Exception ex) {
            logger.error("Error during hasPrivileges invocation for resourceId {0} and principal {1}: {2}", resourceId, userName, ex);
            return finish(
                VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error, "Failed to validate effective entity privileges for a principal."));
        }
    }

    /**
     * Processes the results.
     * @return result of hasPrivileges api call
     */
    public Phase phaseFinish() {
        // Only an ExecutionException from the future becomes an error result, and its cause is
        // what gets logged; on success the initial false is overwritten by the service's answer.
        Boolean hasPrivileges = false;
        try {
            hasPrivileges = getFutureResult(HAS_PRIVILEGES_FUTURE);
            logger.trace("hasPrivileges api for resource {0}, user {1}, groups {2}, privileges {3} returned {4}", resourceId, userName, groupNames, privileges, hasPrivileges);
        } catch (final ExecutionException ex) {
            logger.error("Error during hasPrivileges invocation for resourceId {0} and principal {1}: {2}", resourceId, userName, ex.getCause());
            return finish(
                VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error, "Failed to validate effective entity privileges for a principal."));
        }

        return finish(hasPrivileges);
    }
}
