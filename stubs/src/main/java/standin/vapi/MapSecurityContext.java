// Stand-in infrastructure: a vAPI security context holding a fixed map of properties.
package standin.vapi;

import com.vmware.vapi.core.ExecutionContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MapSecurityContext implements ExecutionContext.SecurityContext {
   private final Map<String, Object> properties;

   public MapSecurityContext(Map<String, Object> properties) {
      this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
   }

   @Override
   public Object getProperty(String key) {
      return properties.get(key);
   }

   @Override
   public Map<String, Object> getAllProperties() {
      return properties;
   }
}
