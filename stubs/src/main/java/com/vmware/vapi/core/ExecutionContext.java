// Stand-in: vAPI runtime type of the management platform (no registry serves it).
package com.vmware.vapi.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** What travels with a call besides its input: application data and the security context. */
public class ExecutionContext {

   /** Authentication data of a call: a map of named properties ("authn_scheme_id", ...). */
   public interface SecurityContext {
      Object getProperty(String key);

      Map<String, Object> getAllProperties();
   }

   /** Free-form string properties of the calling application. */
   public static class ApplicationData {
      private final Map<String, String> properties;

      public ApplicationData() {
         this(Collections.<String, String>emptyMap());
      }

      public ApplicationData(Map<String, String> properties) {
         this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
      }
   }

   private final ApplicationData applicationData;
   private final SecurityContext securityContext;

   public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext) {
      this.applicationData = applicationData == null ? new ApplicationData() : applicationData;
      this.securityContext = securityContext;
   }

   public ApplicationData retrieveApplicationData() {
      return applicationData;
   }

   /** @return the security context, or null when the call carries none */
   public SecurityContext retrieveSecurityContext() {
      return securityContext;
   }
}
