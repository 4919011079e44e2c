// Stand-in infrastructure: the principal directory of the SSO stand-in: domains (system, local OS,
// external ones with aliases), users with passwords, solution users with certificates, groups
// whose members are users, solution users or other groups.
package standin.sso;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Directory {

   enum Kind {
      USER, SOLUTION, GROUP
   }

   static final class Principal {
      final PrincipalId id;
      final Kind kind;
      final String password;
      final X509Certificate certificate;
      final Set<String> members = new LinkedHashSet<>();

      Principal(PrincipalId id, Kind kind, String password, X509Certificate certificate) {
         this.id = id;
         this.kind = kind;
         this.password = password;
         this.certificate = certificate;
      }
   }

   final String systemDomain;
   final String localOsDomain;
   /** External domain name to alias. */
   final Map<String, String> externalDomains = new LinkedHashMap<>();
   private final Map<String, Principal> principals = new LinkedHashMap<>();

   Directory(String systemDomain, String localOsDomain) {
      this.systemDomain = systemDomain;
      this.localOsDomain = localOsDomain;
   }

   synchronized void add(Principal principal) {
      if (domain(principal.id.getDomain()) == null) {
         throw new IllegalArgumentException("Unknown domain of " + principal.id);
      }
      principals.put(key(principal.id), principal);
   }

   /** Adds a member (a "name@domain" of a known principal) to a group. */
   synchronized void addMember(PrincipalId group, String memberUpn) {
      Principal groupEntry = find(group);
      Principal member = find(upn(memberUpn));
      if (groupEntry == null || groupEntry.kind != Kind.GROUP || member == null) {
         throw new IllegalArgumentException("Unknown group " + group + " or member " + memberUpn);
      }
      groupEntry.members.add(key(member.id));
   }

   /** The principal, its domain given by name or alias, names ignoring case; or null. */
   synchronized Principal find(PrincipalId id) {
      String domain = domain(id.getDomain());
      return domain == null ? null : principals.get(key(new PrincipalId(id.getName(), domain)));
   }

   /** The solution user registered with exactly this certificate, or null. */
   synchronized Principal solutionByCertificate(X509Certificate certificate) {
      for (Principal principal : principals.values()) {
         if (principal.kind == Kind.SOLUTION && principal.certificate.equals(certificate)) {
            return principal;
         }
      }
      return null;
   }

   /** A solution user by "name" (system domain) or "name@domain"; or null. */
   synchronized Principal solutionByName(String name) {
      Principal principal = find(name.contains("@") ? upn(name) : new PrincipalId(name, systemDomain));
      return principal != null && principal.kind == Kind.SOLUTION ? principal : null;
   }

   /** Every group that has the principal as a member, directly or through other groups. */
   synchronized List<PrincipalId> nestedParentGroups(Principal principal) {
      Set<String> found = new LinkedHashSet<>();
      Deque<String> pending = new ArrayDeque<>();
      pending.add(key(principal.id));
      while (!pending.isEmpty()) {
         String member = pending.poll();
         for (Map.Entry<String, Principal> entry : principals.entrySet()) {
            if (entry.getValue().members.contains(member) && found.add(entry.getKey())) {
               pending.add(entry.getKey());
            }
         }
      }
      List<PrincipalId> groups = new ArrayList<>();
      for (String key : found) {
         groups.add(principals.get(key).id);
      }
      groups.sort(Comparator.comparing(PrincipalId::toString, String.CASE_INSENSITIVE_ORDER));
      return groups;
   }

   /** The domain's name as configured, for a domain name or alias (any case); or null. */
   synchronized String domain(String nameOrAlias) {
      List<String> names = new ArrayList<>(List.of(systemDomain, localOsDomain));
      names.addAll(externalDomains.keySet());
      for (String name : names) {
         String alias = externalDomains.get(name);
         if (name.equalsIgnoreCase(nameOrAlias) || (alias != null && alias.equalsIgnoreCase(nameOrAlias))) {
            return name;
         }
      }
      return null;
   }

   static PrincipalId upn(String upn) {
      int at = upn.trim().lastIndexOf('@');
      if (at <= 0) {
         throw new IllegalArgumentException("Not a name@domain: " + upn);
      }
      return new PrincipalId(upn.trim().substring(0, at), upn.trim().substring(at + 1));
   }

   private static String key(PrincipalId id) {
      return id.toString().toLowerCase(Locale.ROOT);
   }
}
