/*
 * Builds and caches the vAPI Permission and Privilege stubs for the authorization service. The
 * endpoint URL is looked up through LookupManager the first time a stub factory is needed. The
 * stub factory for AUTHZ_SERVICE_NAME, which creates sessions through SessionManager, is
 * initialized once and shared by both stubs. Each stub is created at most once, using
 * double-checked locking on its volatile field under one shared lock.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.sessions.SessionManager;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.VapiConfigBase;
import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Contains methods that serve as VAPI stub registry for vApi client.
 */
public class AuthzVapiFactory extends VapiConfigBase {

    private static final Logger logger = LoggerHelper.getLogger(AuthzVapiFactory.class);

    private static AuthzVapiFactory factory = new AuthzVapiFactory();
    private final Object lock = new Object(); // lock used to initialize svc stubs
    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
     * tries again.
     */
    private volatile URI endpointUri;
    @Autowired
    private LookupManager lookupManager;
    private volatile Permission permissionSvc;
    private volatile Privilege privilegeSvc;

    // Returns thread safe instance
    public static AuthzVapiFactory createInstance() {
        return factory;
    }

    private URI getEndpointUri() {
        if (this.endpointUri == null) {
            try {
                this.endpointUri = lookupManager.getAuthzServiceEndPoint(true).getUrl();
            } catch (LookupException ex) {
                logger.error(ex, "Authz endpoint lookup failed");
                // A lookup failure reaches callers as a vAPI ServiceUnavailable error carrying the
                // internal_error key.
                throw VapiErrorBuilder.build(ServiceUnavailable.class, MessageKeys.internal_error);
            }
        }
        return endpointUri;
    }

    public Permission getPermissionStub() throws ServiceUnavailable {
        // The unlocked null check keeps later calls lock-free, and the second check inside the
        // lock stops two threads from both creating the stub.
        if (permissionSvc == null) {
            synchronized (lock) {
                if (permissionSvc == null) {
                    // Whichever getter runs first initializes the shared stub factory, and the
                    // other reuses it.
                    if (stubFactories.get(AUTHZ_SERVICE_NAME) == null) {
                        initStub(AUTHZ_SERVICE_NAME, getEndpointUri(), SessionManager.class, SESSION_CREATE_METHOD);
                    }
                    permissionSvc = createStub(AUTHZ_SERVICE_NAME, Permission.class);
                }
            }
        }
        return permissionSvc;
    }

    public Privilege getPrivilegeStub() throws ServiceUnavailable {
        if (privilegeSvc == null) {
            synchronized (lock) {
                // Same pattern as the Permission stub, on the same lock, so the two getters never
                // initialize the shared factory at once.
                if (privilegeSvc == null) {
                    if (stubFactories.get(AUTHZ_SERVICE_NAME) == null) {
                        initStub(AUTHZ_SERVICE_NAME, getEndpointUri(), SessionManager.class, SESSION_CREATE_METHOD);
                    }
                    privilegeSvc = createStub(AUTHZ_SERVICE_NAME, Privilege.class);
                }
            }
        }
        return privilegeSvc;
    }
}
