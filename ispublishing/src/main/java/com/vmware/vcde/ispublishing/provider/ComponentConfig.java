package com.vmware.vcde.ispublishing.provider;

import java.net.URI;

/**
 * ProviderRegistrationMonitor builds the atom feed URI from getPrimaryUri's scheme, host, port and
 * path only; any user info, query or fragment on it is ignored.
 */
public interface ComponentConfig {

   /**
    * Gets {@link URI} to the primary facade for a component.
    * 
    * @return The {@link URI} of the primary facade.
    */
   public URI getPrimaryUri();

   /**
    * Gets {@link URI} to the vapi facade for a component. Optional if the component does not serve vapi.
    * 
    * @return The {@link URI} of the vapi facade, or {@code null} if the component does not serve vapi;
    */   
   public URI getVapiUri();

   /**
    * Gets the sessionManager interface Id required to build login URL.
    * 
    * @return The sessionManager interface Id;
    */   
   public String getSessionManagerInterfaceId();
   
   /**
    * Gets the login method Id required to build login URL.
    * 
    * @return The login method Id.
    */   
   public String getLoginMethodId();
   
   /**
    * Gets the session cookie name.
    * 
    * @return The the session cookie name.
    */   
   public String getSessionCookieName();


}
