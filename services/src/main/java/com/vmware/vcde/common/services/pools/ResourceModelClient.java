package com.vmware.vcde.common.services.pools;

import com.vmware.cis.Session;
import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vcde.common.services.VapiConfigBase;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * A client for the Data Service resource model.
 */
public class ResourceModelClient {

   private final static Logger logger = LoggerHelper.getLogger(ResourceModelClient.class.getName());

   private final LookupManager lookupManager;
   private final SecurityTokenManager securityTokenManager;
   private final VSphereKeyStore vSphereKeyStore;
   private final ProtocolFactory protocolFactory;

   // Initialized in login():
   private Session sessionManager;
   /**
    * These stay null until login() succeeds. refresh(), logout() and query() all require a prior
    * login.
    */
   private ProtocolConnection connection;
   private ResourceModel resourceModel;

   public ResourceModelClient(LookupManager lookupManager,
      SecurityTokenManager securityTokenManager, VSphereKeyStore vSphereKeyStore) {

      this.lookupManager = lookupManager;
      this.securityTokenManager = securityTokenManager;
      this.vSphereKeyStore = vSphereKeyStore;
      this.protocolFactory = new ProtocolFactory();
   }

   /**
    * Perform a log in to data service.
    * <p>
    * Convenience method for allocation expensive resources (vapi API bindings service and stubs).
    * 
    * @throws SsoClient.SsoClientException
    */
   void login() throws SsoClient.SsoClientException {
      // Lookup Service: to fetch the Data Service Endpoint URL. This can throw a
      // RuntimeException.
      ServiceRegistration.Endpoint dsEndpoint = lookupManager.getDataServiceEndPoint(true);
      logger.debug("Successfully queried Lookup Manager for Data Service");

      // protocol connection responsible for exchanging messages between the client and the server
      // using a specific transport protocol
      this.connection = VapiConfigBase.getConnection(dsEndpoint.getUrl(),
         vSphereKeyStore, protocolFactory, null /* clientConfig */);
      logger.debug("Successfully created a Data Service connection");

      // stub configuration has the necessary information needed by a stub factory
      // to create a client stub.
      StubConfiguration config = new StubConfiguration();
      // The solution user authentication is the default security context used to establish the
      // environment containing the information. The SessionSecurityContext is then configured as
      // default to be used for subsequent service calls on this session.
      config.setSecurityContext(securityTokenManager.getSolutionSecurityContext());

      // Every stub from this factory uses the one connection, so disconnecting it in logout()
      // disables all of them.
      StubFactory stubFactory = new StubFactory(connection.getApiProvider());
      this.sessionManager = stubFactory.createStub(Session.class, config);

      // Retrieve a session using the solution user security context
      char[] sessionId = sessionManager.create();
      logger.debug("Executed Session login");

      // Create a session security context
      config.setSecurityContext(SecurityContextFactory
         .createSessionSecurityContext(sessionId));

      // Create a service instance with the session security context
      resourceModel = stubFactory.createStub(ResourceModel.class, config);
      // Recreated with the session context so that refresh() and logout() act on this session, not
      // under the solution user context.
      this.sessionManager = stubFactory.createStub(Session.class, config);
   }

   /**
    * The pool uses this for validation, so any exception thrown by get() marks the client invalid.
    */
   void refresh() {
      sessionManager.get();
   }

   void logout() {
      try {
         // The session is deleted first. The connection is disconnected even if the delete throws,
         // and that exception still propagates.
         sessionManager.delete();
      } finally {
         connection.disconnect();
      }
   }
   
   public ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec) {
      // With assertions disabled, calling this before login() fails with a NullPointerException
      // instead.
      assert (resourceModel != null);
      return resourceModel.query(querySpec);
   }

   /**
    * Null before login().
    */
   public ResourceModel getResourceModel() {
      return resourceModel;
   }
}
