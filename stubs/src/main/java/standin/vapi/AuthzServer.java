// Stand-in server: the authorization vAPI service of the management platform (permissions,
// roles, privilege checks) with its session service, in memory, seeded from a file.
//
// Seed file: one setting per line, words separated by blanks, "#" starts a comment:
//   trust <pem file>            certificates of the token services whose tokens are accepted
//   clock-tolerance <seconds>   token validity tolerance (default 60)
//   session-idle <seconds>      a session unused this long is gone (default 1800)
//   role <id> <name> <privilege>,<privilege>,...
//   parent <resource id> <parent resource id>      the resource tree permissions propagate down
//   permission <resource id> user|group <principal> <role id>[,<role id>...] propagate|no-propagate
// Principals are "DOMAIN\name" or "name@domain" (the two forms and case are the same principal).
package standin.vapi;

import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Principal;
import com.vmware.cis.authz.PrivilegeTypes;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.NotFound;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Services: com.vmware.cis.authz.sessions.session_manager (create: a token login gives a session
 * id), com.vmware.cis.authz.permission (create replaces the principal's permission on the
 * resource and answers its id; an unknown role or a missing field is invalid_argument;
 * query_detail lists a resource's permissions and, with inheritance, the propagating ones of its
 * ancestors; delete of an unknown id is not_found) and com.vmware.cis.authz.privilege
 * (has_privileges: whether the union of the privileges of the roles of the permissions that apply
 * to the user or one of the groups, on the resource or propagating from an ancestor, holds every
 * privilege asked).
 */
public class AuthzServer extends VapiServer {

   private static final class Permission {
      final String id;
      final DynamicID resource;
      final Principal principal;
      final List<String> roleIds;
      final boolean propagate;

      Permission(String id, DynamicID resource, Principal principal, List<String> roleIds,
            boolean propagate) {
         this.id = id;
         this.resource = resource;
         this.principal = principal;
         this.roleIds = roleIds;
         this.propagate = propagate;
      }
   }

   private final Map<String, Set<String>> rolePrivileges = new ConcurrentHashMap<>();
   private final Map<String, String> parents = new ConcurrentHashMap<>();
   private final Map<String, Permission> permissions = new LinkedHashMap<>();
   private final AtomicLong nextId = new AtomicLong(1);

   public AuthzServer(Path seed) {
      for (String[] words : readSeed(seed)) {
         if (commonSetting(seed, words)) {
            continue;
         }
         switch (words[0]) {
         case "role":
            rolePrivileges.put(words[1], new LinkedHashSet<>(
                  words.length > 3 ? Arrays.asList(words[3].split(",")) : List.of()));
            break;
         case "parent":
            parents.put(words[1], words[2]);
            break;
         case "permission":
            Principal principal = new Principal();
            principal.setType("group".equals(words[2]) ? Principal.Type.GROUP : Principal.Type.USER);
            if (principal.getType() == Principal.Type.GROUP) {
               principal.setGroupName(words[3]);
            } else {
               principal.setUserName(words[3]);
            }
            PermissionTypes.CreateSpec spec = new PermissionTypes.CreateSpec();
            spec.setResourceId(new DynamicID("Any", words[1]));
            spec.setPrincipal(principal);
            spec.setRoleId(Arrays.asList(words[4].split(",")));
            spec.setPropagate(!"no-propagate".equals(words[5]));
            createPermission(spec);
            break;
         default:
            throw new IllegalArgumentException("Unknown seed line in " + seed + ": " + words[0]);
         }
      }
      addService("com.vmware.cis.authz.sessions.session_manager", new SessionManagerService());
      addService("com.vmware.cis.authz.permission", new PermissionService());
      addService("com.vmware.cis.authz.privilege", new PrivilegeService());
   }

   public class SessionManagerService {
      public char[] create(Caller caller) {
         requireToken(caller);
         return sessions.create(caller.getSubject(), caller.getGroups()).toCharArray();
      }
   }

   public class PermissionService {
      public String create(Caller caller, PermissionTypes.CreateSpec spec) {
         return createPermission(spec);
      }

      public List<PermissionTypes.Info> queryDetail(Caller caller, PermissionTypes.QuerySpec spec) {
         List<PermissionTypes.Info> result = new ArrayList<>();
         String resource = spec == null || spec.getResourceId() == null ? null : spec.getResourceId().getId();
         boolean inherited = spec != null && Boolean.TRUE.equals(spec.getInheritance());
         for (Permission permission : applying(resource, inherited)) {
            PermissionTypes.Info info = new PermissionTypes.Info();
            info.setId(permission.id);
            info.setResourceId(permission.resource);
            info.setPrincipal(permission.principal);
            info.setRoleId(new ArrayList<>(permission.roleIds));
            info.setPropagate(permission.propagate);
            result.add(info);
         }
         return result;
      }

      public void delete(Caller caller, String permissionId) {
         synchronized (permissions) {
            if (permissions.remove(permissionId) == null) {
               throw error(NotFound.class, "No permission of id " + permissionId);
            }
         }
      }
   }

   public class PrivilegeService {
      public Boolean hasPrivileges(Caller caller, PrivilegeTypes.QuerySpec spec, List<String> privileges) {
         if (spec == null || spec.getResourceId() == null || spec.getResourceId().getId() == null) {
            throw invalid("The query names no resource");
         }
         Set<String> names = new HashSet<>();
         if (spec.getUserName() != null) {
            names.add("user:" + canonical(spec.getUserName()));
         }
         for (String group : spec.getGroupName() == null ? List.<String>of() : spec.getGroupName()) {
            names.add("group:" + canonical(group));
         }
         Set<String> held = new HashSet<>();
         for (Permission permission : applying(spec.getResourceId().getId(), true)) {
            if (names.contains(key(permission.principal))) {
               for (String role : permission.roleIds) {
                  held.addAll(rolePrivileges.getOrDefault(role, Set.of()));
               }
            }
         }
         return privileges == null || held.containsAll(privileges);
      }
   }

   private String createPermission(PermissionTypes.CreateSpec spec) {
      if (spec == null || spec.getResourceId() == null || isBlank(spec.getResourceId().getId())) {
         throw invalid("The permission names no resource");
      }
      Principal principal = spec.getPrincipal();
      if (principal == null || principal.getType() == null || isBlank(name(principal))) {
         throw invalid("The permission names no principal");
      }
      if (spec.getRoleId() == null || spec.getRoleId().isEmpty()) {
         throw invalid("The permission names no role");
      }
      for (String role : spec.getRoleId()) {
         if (!rolePrivileges.containsKey(role)) {
            throw invalid("There is no role of id " + role);
         }
      }
      boolean propagate = spec.getPropagate() == null || spec.getPropagate();
      synchronized (permissions) {
         String id = null;
         for (Permission existing : permissions.values()) {
            if (existing.resource.getId().equals(spec.getResourceId().getId())
                  && key(existing.principal).equals(key(principal))) {
               id = existing.id;
            }
         }
         if (id == null) {
            id = "permission-" + nextId.getAndIncrement();
         }
         permissions.put(id, new Permission(id, spec.getResourceId(), principal,
               new ArrayList<>(spec.getRoleId()), propagate));
         return id;
      }
   }

   /**
    * The permissions on the resource (all of them when it is null) and, if inherited, the
    * propagating ones of its ancestors.
    */
   private List<Permission> applying(String resource, boolean inherited) {
      List<Permission> result = new ArrayList<>();
      synchronized (permissions) {
         for (Permission permission : permissions.values()) {
            if (resource == null || permission.resource.getId().equals(resource)) {
               result.add(permission);
            }
         }
         Set<String> seen = new HashSet<>();
         String ancestor = resource == null || !inherited ? null : parents.get(resource);
         while (ancestor != null && seen.add(ancestor)) {
            for (Permission permission : permissions.values()) {
               if (permission.propagate && permission.resource.getId().equals(ancestor)) {
                  result.add(permission);
               }
            }
            ancestor = parents.get(ancestor);
         }
      }
      return result;
   }

   private static String name(Principal principal) {
      return principal.getType() == Principal.Type.GROUP ? principal.getGroupName()
            : principal.getUserName();
   }

   private static String key(Principal principal) {
      return (principal.getType() == Principal.Type.GROUP ? "group:" : "user:")
            + canonical(name(principal));
   }

   /** "DOMAIN\name" and "name@domain" both give "name@domain", lower-cased. */
   private static String canonical(String principal) {
      int slash = principal.indexOf('\\');
      String name = slash >= 0 ? principal.substring(slash + 1) + "@" + principal.substring(0, slash)
            : principal;
      return name.toLowerCase(Locale.ROOT);
   }

   private static boolean isBlank(String text) {
      return text == null || text.trim().isEmpty();
   }
}
