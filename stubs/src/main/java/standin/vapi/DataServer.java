// Stand-in server: the data service of the management platform (resource model queries) with
// its session service, in memory, seeded from a file.
//
// Seed file: one setting per line, words separated by blanks, "#" starts a comment:
//   trust <pem file>            certificates of the token services whose tokens are accepted
//   clock-tolerance <seconds>   token validity tolerance (default 60)
//   session-idle <seconds>      a session unused this long is gone (default 1800)
//   resource <model> <key> <property>=<value> ...    values URL-encoded (%20 for a blank)
package standin.vapi;

import com.vmware.cis.SessionTypes;
import com.vmware.cis.data.ResourceModelTypes;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Services: com.vmware.cis.session (create: a token login gives a session id; get describes the
 * call's session; delete ends it) and com.vmware.cis.data.resource_model (query: the resources
 * of the asked models meeting every constraint, sorted by model and key, paged by offset and
 * limit, with the asked properties; "@modelKey" and "@type" are the key and the model; an
 * unknown model or property is invalid_argument).
 */
public class DataServer extends VapiServer {
   private static final String KEY = "@modelKey";
   private static final String TYPE = "@type";

   private static final class Resource {
      final String model;
      final String key;
      final Map<String, String> properties = new LinkedHashMap<>();

      Resource(String model, String key) {
         this.model = model;
         this.key = key;
      }

      String get(String property) {
         return KEY.equals(property) ? key : TYPE.equals(property) ? model : properties.get(property);
      }
   }

   private final List<Resource> resources = new CopyOnWriteArrayList<>();

   public DataServer(Path seed) {
      for (String[] words : readSeed(seed)) {
         if (commonSetting(seed, words)) {
            continue;
         }
         if (!"resource".equals(words[0])) {
            throw new IllegalArgumentException("Unknown seed line in " + seed + ": " + words[0]);
         }
         Resource resource = new Resource(words[1], words[2]);
         for (int i = 3; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            resource.properties.put(words[i].substring(0, eq),
                  URLDecoder.decode(words[i].substring(eq + 1), StandardCharsets.UTF_8));
         }
         resources.add(resource);
      }
      addService("com.vmware.cis.session", new SessionService());
      addService("com.vmware.cis.data.resource_model", new ResourceModelService());
   }

   public class SessionService {
      public char[] create(Caller caller) {
         requireToken(caller);
         return sessions.create(caller.getSubject(), caller.getGroups()).toCharArray();
      }

      public SessionTypes.Info get(Caller caller) {
         requireSession(caller);
         Sessions.Session session = sessions.touch(caller.getSessionId());
         SessionTypes.Info info = new SessionTypes.Info();
         info.setUser(session.getSubject().getDomain() + "\\" + session.getSubject().getName());
         info.setCreatedTime(calendar(session.getCreatedTime()));
         info.setLastAccessedTime(calendar(session.getLastAccessTime()));
         return info;
      }

      public void delete(Caller caller) {
         requireSession(caller);
         sessions.delete(caller.getSessionId());
      }
   }

   public class ResourceModelService {
      public ResourceModelTypes.ResultSet query(Caller caller, ResourceModelTypes.QuerySpec spec) {
         if (spec == null || spec.getResourceModels() == null || spec.getResourceModels().isEmpty()) {
            throw invalid("The query names no resource model");
         }
         if (spec.getProperties() == null || spec.getProperties().isEmpty()) {
            throw invalid("The query names no property");
         }
         List<Resource> candidates = new ArrayList<>();
         for (String model : spec.getResourceModels()) {
            boolean known = false;
            for (Resource resource : resources) {
               if (resource.model.equals(model)) {
                  candidates.add(resource);
                  known = true;
               }
            }
            if (!known) {
               throw invalid("Unknown resource model " + model);
            }
         }
         List<ResourceModelTypes.Constraint> filter = spec.getFilter() == null ? List.of() : spec.getFilter();
         for (String property : spec.getProperties()) {
            checkProperty(candidates, property);
         }
         for (ResourceModelTypes.Constraint constraint : filter) {
            checkProperty(candidates, constraint.getProperty());
         }
         List<Resource> matches = new ArrayList<>();
         for (Resource resource : candidates) {
            boolean match = true;
            for (ResourceModelTypes.Constraint constraint : filter) {
               boolean equal = java.util.Objects.equals(resource.get(constraint.getProperty()),
                     constraint.getValue());
               match &= Boolean.TRUE.equals(constraint.getNotEqual()) ? !equal : equal;
            }
            if (match) {
               matches.add(resource);
            }
         }
         matches.sort(Comparator.comparing((Resource r) -> r.model).thenComparing(r -> r.key));
         long offset = spec.getOffset() == null ? 0 : spec.getOffset();
         long limit = spec.getLimit() == null ? Long.MAX_VALUE : spec.getLimit();
         if (offset < 0 || limit < 0) {
            throw invalid("offset and limit must not be negative");
         }
         List<ResourceModelTypes.ResourceItem> items = new ArrayList<>();
         int from = (int) Math.min(offset, matches.size());
         int to = (int) Math.min(matches.size(), from + Math.min(limit, matches.size()));
         for (Resource resource : matches.subList(from, to)) {
            ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
            item.setKey(resource.key);
            List<String> values = new ArrayList<>();
            for (String property : spec.getProperties()) {
               values.add(resource.get(property));
            }
            item.setPropertyValues(values);
            items.add(item);
         }
         ResourceModelTypes.ResultSet result = new ResourceModelTypes.ResultSet();
         result.setProperties(new ArrayList<>(spec.getProperties()));
         result.setItems(items);
         result.setTotalCount((long) matches.size());
         return result;
      }
   }

   private static void checkProperty(List<Resource> candidates, String property) {
      if (KEY.equals(property) || TYPE.equals(property)) {
         return;
      }
      for (Resource resource : candidates) {
         if (resource.properties.containsKey(property)) {
            return;
         }
      }
      throw invalid("Unknown property " + property + " of the asked models");
   }

   private static GregorianCalendar calendar(long time) {
      GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
      calendar.setTimeInMillis(time);
      return calendar;
   }
}
