// Stand-in: the inventory service (in process): SAML-token login and sessions, its authorization
// service (roles, privileges, one ACL list per document URI, privilege checks), provider
// configurations and the default tag scope. The query client stand-in reaches it through the
// vmomi client stand-in (standin.Servers finds it by URL); managed objects: SessionManager,
// AuthorizationService, ProviderManager, TagManager, QueryService.
//
// Seed file: one entry per line, fields split by blanks, '#' starts a comment. Files are relative
// to the seed file's folder.
//   certificate <pem file>            certificate chain the service presents over https
//   stsCertificate <pem file>         signing certificate of a token service whose tokens are
//                                     accepted (repeatable)
//   sts <url>                         token service (standin.Servers) whose tokens are accepted;
//                                     with neither line, every registered token service is trusted
//   global <documentUri>              document holding the global permissions (default urn:acl:global)
//   tagScope <scopeUri>               the default tag scope (default urn:vmomi:InventoryServiceTag:default)
//   privilege <id>                    a privilege
//   role <id> <name> <priv,priv,..>   a role; "*" grants every privilege, "-" none
//   acl <documentUri> user|group <DOMAIN\name> <roleId,roleId,..> [propagate]
//   document <documentUri> <providerUuid>     the provider a document belongs to
//   provider <uuid> <product> atom_sub|atom_post [feed=<uri>] [poll=<secs>]
//   xml <providerUuid> <xml file>     a document the provider published: one element with the
//                                     attributes qs:id and qs:resource (xmlns:qs="urn:vmware:queryservice")
// Queries (QueryService.query) run as XQuery (Saxon-HE) with a document node holding the root
// elements of the targeted providers' documents as the context item; the answer is a
// "resultSet" element. Documents only enter through the seed or putDocument: the stand-in does
// not pull the providers' feeds, so SYNC_PROVIDER has nothing to do.
package standin.invsvc;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.AclMapping;
import com.vmware.vim.binding.dataservice.accesscontrol.Principal;
import com.vmware.vim.binding.dataservice.accesscontrol.Role;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.NotFoundFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.AccessControlImpl;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.AclMappingImpl;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.PrincipalImpl;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.RoleImpl;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.MethodNotFound;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import standin.Servers;
import standin.sso.Certificates;
import standin.sso.Crypto;
import standin.sso.SsoServer;
import standin.vmomi.VmomiServer;

public class InventoryServer implements VmomiServer {

   /** Told of every change of a document's ACL list (the copy of the new list). */
   public interface AclListener {
      void aclChanged(String document, AccessControl[] newList);
   }

   /** How long a login request's signature stays acceptable. */
   private static final long LOGIN_REQUEST_LIFETIME_MS = 10 * 60 * 1000L;

   private final Path seedDir;
   private volatile X509Certificate[] certificateChain;
   private final List<String> trustedTokenServices = new ArrayList<>();
   private final List<X509Certificate> trustedTokenSigners = new ArrayList<>();
   private URI globalDocument = URI.create("urn:acl:global");
   private String defaultTagScope = "urn:vmomi:InventoryServiceTag:default";
   private final Set<String> privileges = new LinkedHashSet<>();
   private final Map<Long, RoleDef> roles = new TreeMap<>();
   private final Map<URI, List<AccessControlImpl>> acls = new LinkedHashMap<>();
   private final Map<URI, String> documentProviders = new LinkedHashMap<>();
   private final Map<String, ProviderConfigurationImpl> providers = new LinkedHashMap<>();
   private final DocumentStore store = new DocumentStore();
   private final Map<String, Session> sessions = new LinkedHashMap<>();
   private final Map<AclListener, Set<String>[]> aclListeners = new LinkedHashMap<>();
   private long version;

   /** An inventory service holding the state of the seed file. */
   public InventoryServer(Path seed) {
      seedDir = seed.toAbsolutePath().getParent();
      int number = 0;
      try {
         for (String line : Files.readAllLines(seed)) {
            number++;
            seed(line);
         }
      } catch (IOException | RuntimeException e) {
         throw new IllegalStateException("Cannot read the inventory service seed " + seed + ":"
               + number, e);
      }
   }

   /** Adds the state of one line of the seed format (see the top of this file). */
   public synchronized void seed(String line) {
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
         return;
      }
      String[] f = trimmed.split("\\s+");
      switch (f[0]) {
      case "certificate":
         certificateChain = readCertificates(f[1]).toArray(new X509Certificate[0]);
         break;
      case "stsCertificate":
         trustedTokenSigners.addAll(readCertificates(f[1]));
         break;
      case "sts":
         trustedTokenServices.add(f[1]);
         break;
      case "global":
         globalDocument = URI.create(f[1]);
         break;
      case "tagScope":
         defaultTagScope = f[1];
         break;
      case "privilege":
         privileges.add(f[1]);
         break;
      case "role":
         Set<String> granted = new LinkedHashSet<>();
         boolean all = "*".equals(f[3]);
         if (!all && !"-".equals(f[3])) {
            for (String privilege : f[3].split(",")) {
               granted.add(privilege);
               privileges.add(privilege);
            }
         }
         roles.put(Long.parseLong(f[1]), new RoleDef(f[2], granted, all));
         break;
      case "acl":
         AccessControlImpl acl = new AccessControlImpl();
         acl.setPrincipal(new PrincipalImpl(f[3], "group".equals(f[2])));
         String[] ids = f[4].split(",");
         long[] roleIds = new long[ids.length];
         for (int i = 0; i < ids.length; i++) {
            roleIds[i] = Long.parseLong(ids[i]);
         }
         acl.setRoles(roleIds);
         acl.setPropagate(f.length > 5 && "propagate".equals(f[5]));
         merge(URI.create(f[1]), Collections.singletonList(acl));
         break;
      case "document":
         documentProviders.put(URI.create(f[1]), f[2]);
         break;
      case "provider":
         ProviderConfigurationImpl config = new ProviderConfigurationImpl();
         config.setProviderUuid(f[1]);
         config.setProduct(f[2]);
         config.setProviderKind(f[3]);
         for (int i = 4; i < f.length; i++) {
            if (f[i].startsWith("feed=")) {
               config.setProviderFeed(URI.create(f[i].substring(5)));
            } else if (f[i].startsWith("poll=")) {
               config.setPullPollingFrequencySecs(Long.valueOf(f[i].substring(5)));
            }
         }
         providers.put(f[1], config);
         break;
      case "xml":
         try {
            putDocument(f[1], new String(Files.readAllBytes(seedDir.resolve(f[2])),
                  StandardCharsets.UTF_8));
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
         break;
      default:
         throw new IllegalArgumentException("Unknown seed entry: " + f[0]);
      }
   }

   private List<X509Certificate> readCertificates(String file) {
      try {
         return Certificates.readCertificates(seedDir.resolve(file));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public X509Certificate[] getCertificateChain() {
      X509Certificate[] chain = certificateChain;
      return chain == null ? null : chain.clone();
   }

   // ---------------------------------------------------------------- calls

   @SuppressWarnings("unchecked")
   @Override
   public Object invoke(String moId, String method, Object[] args) {
      Object[] a = args == null ? new Object[0] : args;
      String s = a.length > 0 && a[0] instanceof String ? (String) a[0] : null;
      switch (moId + "." + method + "/" + a.length) {
      case "SessionManager.loginBySamlToken/3":
         return login((String) a[0], (byte[]) a[1], (byte[]) a[2]);
      case "SessionManager.logout/1":
         logout(s);
         return null;
      case "TagManager.queryDefaultScope/1":
         return queryDefaultTagScope(s);
      case "AuthorizationService.getRoles/1":
         return getRoles(s);
      case "AuthorizationService.getPrivileges/1":
         return getPrivileges(s);
      case "AuthorizationService.getPermissions/2":
         return getPermissions(s, (URI) a[1]);
      case "AuthorizationService.addAccessControlList/3":
         addAccessControlList(s, (URI) a[1], (List<AccessControl>) a[2]);
         return null;
      case "AuthorizationService.resetAccess/3":
         resetAccess(s, (URI) a[1], (List<AccessControl>) a[2]);
         return null;
      case "AuthorizationService.getUserPrivileges/4":
         return getUserPrivileges(s, (URI) a[1], (String) a[2], (Collection<String>) a[3]);
      case "AuthorizationService.getUserGlobalPrivileges/3":
         return getUserGlobalPrivileges(s, (String) a[1], (Collection<String>) a[2]);
      case "AuthorizationService.getAclCache/3":
         return getAclCache(s, (Set<String>) a[1], (Set<String>) a[2]);
      case "AuthorizationService.addAclListener/4":
         addAclListener(s, (Set<String>) a[1], (Set<String>) a[2], (AclListener) a[3]);
         return null;
      case "AuthorizationService.removeAclListener/2":
         removeAclListener((AclListener) a[1]);
         return null;
      case "ProviderManager.registerProvider/2":
         registerProvider(s, (ProviderConfiguration) a[1]);
         return null;
      case "ProviderManager.reconfigureProvider/2":
         reconfigureProvider(s, (ProviderConfiguration) a[1]);
         return null;
      case "ProviderManager.unregisterProvider/2":
         unregisterProvider(s, (String) a[1]);
         return null;
      case "ProviderManager.resetProviderContent/2":
         resetProviderContent(s, (String) a[1]);
         return null;
      case "ProviderManager.retrieveProviderConfig/2":
         return retrieveProviderConfig(s, (String) a[1]);
      case "ProviderManager.retrieveAllProviderConfigs/1":
         return retrieveAllProviderConfigs(s);
      case "QueryService.query/3":
         return query(s, (String) a[1], (Map<String, Object>) a[2]);
      default:
         ManagedObjectReference mo = new ManagedObjectReference(moId, moId);
         if (!MANAGED_OBJECTS.contains(moId)) {
            throw new ManagedObjectNotFound(mo);
         }
         throw new MethodNotFound(mo, method);
      }
   }

   private static final Set<String> MANAGED_OBJECTS = new HashSet<>(Arrays.asList(
         "SessionManager", "TagManager", "AuthorizationService", "ProviderManager", "QueryService"));

   // ---------------------------------------------------------------- sessions

   /**
    * Opens a session for a SAML token (its XML). The token must be signed by a trusted token
    * service and valid now; a holder-of-key token also needs the request signed by the key of
    * its confirmation certificate.
    *
    * @param request the signed login request: "loginBySamlToken <token id> <url> <millis>"
    * @return the session id
    * @throws SecurityError when the token or the proof is refused
    */
   public String login(String tokenXml, byte[] request, byte[] signature) {
      SamlTokenImpl token;
      try {
         token = new SamlTokenImpl(tokenXml);
         token.verifySignature(tokenSigners());
         token.checkTime(0);
      } catch (InvalidTokenException | RuntimeException e) {
         throw securityError("Login refused: " + e.getMessage());
      }
      if (token.getConfirmationType() == ConfirmationType.HOLDER_OF_KEY) {
         String[] fields = request == null ? new String[0]
               : new String(request, StandardCharsets.UTF_8).split(" ");
         if (fields.length != 4 || !"loginBySamlToken".equals(fields[0])
               || !token.getId().equals(fields[1])
               || Math.abs(System.currentTimeMillis() - Long.parseLong(fields[3])) > LOGIN_REQUEST_LIFETIME_MS
               || !Crypto.verify(token.getConfirmationCertificate(), request, signature)) {
            throw securityError("Login refused: no valid holder-of-key proof for token "
                  + token.getId() + " of " + token.getSubject());
         }
      }
      String id = UUID.randomUUID().toString();
      synchronized (this) {
         sessions.put(id, new Session(token.getSubject().toString(), token.getExpirationTime()));
      }
      return id;
   }

   /** The signing certificates of the trusted token services. */
   private List<X509Certificate> tokenSigners() {
      List<X509Certificate> signers;
      List<SsoServer> services = new ArrayList<>();
      synchronized (this) {
         signers = new ArrayList<>(trustedTokenSigners);
         for (String url : trustedTokenServices) {
            SsoServer service = Servers.find(url, SsoServer.class);
            if (service != null) {
               services.add(service);
            }
         }
         if (signers.isEmpty() && trustedTokenServices.isEmpty()) {
            services.addAll(Servers.all(SsoServer.class));
         }
      }
      for (SsoServer service : services) {
         signers.add(service.getIssuerCertificates().get(0));
      }
      return signers;
   }

   /** Ends a session; an unknown session is refused. */
   public synchronized void logout(String sessionId) {
      session(sessionId);
      sessions.remove(sessionId);
   }

   private Session session(String sessionId) {
      Session session = sessionId == null ? null : sessions.get(sessionId);
      if (session != null && session.expires != null && !session.expires.after(new Date())) {
         sessions.remove(sessionId);
         session = null;
      }
      if (session == null) {
         throw securityError("Not authenticated: unknown or expired session");
      }
      return session;
   }

   static SecurityError securityError(String message) {
      SecurityError error = new SecurityError();
      error.setMessage(message);
      return error;
   }

   // ---------------------------------------------------------------- tags

   public synchronized String queryDefaultTagScope(String sessionId) {
      session(sessionId);
      return defaultTagScope;
   }

   // ---------------------------------------------------------------- authorization

   public synchronized List<Role> getRoles(String sessionId) {
      session(sessionId);
      List<Role> result = new ArrayList<>();
      for (Map.Entry<Long, RoleDef> role : roles.entrySet()) {
         result.add(new RoleImpl(role.getKey(), role.getValue().name));
      }
      return result;
   }

   public synchronized Set<String> getPrivileges(String sessionId) {
      session(sessionId);
      return new LinkedHashSet<>(privileges);
   }

   /**
    * @return the document's own ACL mapping (when it has a list) and the inherited mapping of the
    *         global document holding its propagating entries (when there are any)
    */
   public synchronized List<AclMapping> getPermissions(String sessionId, URI document) {
      session(sessionId);
      List<AclMapping> result = new ArrayList<>();
      List<AccessControlImpl> own = acls.get(document);
      if (own != null) {
         result.add(new AclMappingImpl(document, copies(own, false)));
      }
      List<AccessControlImpl> global = acls.get(globalDocument);
      if (!globalDocument.equals(document) && global != null) {
         AccessControl[] inherited = copies(global, true);
         if (inherited.length > 0) {
            result.add(new AclMappingImpl(globalDocument, inherited));
         }
      }
      return result;
   }

   /** Adds entries to a document's list; an entry replaces the one of the same principal. */
   public void addAccessControlList(String sessionId, URI document, List<AccessControl> list) {
      AccessControl[] changed;
      synchronized (this) {
         session(sessionId);
         validate(document, list);
         changed = merge(document, list);
      }
      notifyListeners(document, changed);
   }

   /** Replaces a document's list. */
   public void resetAccess(String sessionId, URI document, List<AccessControl> list) {
      AccessControl[] changed;
      synchronized (this) {
         session(sessionId);
         validate(document, list);
         acls.put(document, new ArrayList<>());
         changed = merge(document, list);
      }
      notifyListeners(document, changed);
   }

   /** The privileges a user (or one of the groups) holds on a document. */
   public synchronized Set<String> getUserPrivileges(String sessionId, URI document, String user,
         Collection<String> groups) {
      session(sessionId);
      return effectivePrivileges(document, user, groups);
   }

   /** The privileges a user (or one of the groups) holds through the global permissions. */
   public synchronized Set<String> getUserGlobalPrivileges(String sessionId, String user,
         Collection<String> groups) {
      session(sessionId);
      return effectivePrivileges(globalDocument, user, groups);
   }

   /**
    * The ACL lists of the documents that pass the filter, keyed by document URI: all documents
    * when both sets are empty, else those of the given providers or of the providers of the given
    * products.
    */
   public synchronized Map<String, AccessControl[]> getAclCache(String sessionId,
         Set<String> products, Set<String> providerUuids) {
      session(sessionId);
      Map<String, AccessControl[]> result = new LinkedHashMap<>();
      for (Map.Entry<URI, List<AccessControlImpl>> entry : acls.entrySet()) {
         if (passes(entry.getKey().toString(), products, providerUuids)) {
            result.put(entry.getKey().toString(), copies(entry.getValue(), false));
         }
      }
      return result;
   }

   /** Whether a document passes a cache filter of products and providers. */
   private boolean passes(String document, Set<String> products, Set<String> providerUuids) {
      if (products.isEmpty() && providerUuids.isEmpty()) {
         return true;
      }
      String provider = documentProviders.get(URI.create(document));
      if (provider == null) {
         return false;
      }
      ProviderConfigurationImpl config = providers.get(provider);
      return providerUuids.contains(provider)
            || (config != null && products.contains(config.getProduct()));
   }

   /** Subscribes to the changes of the ACL lists that pass the filter (see getAclCache). */
   @SuppressWarnings("unchecked")
   public synchronized void addAclListener(String sessionId, Set<String> products,
         Set<String> providerUuids, AclListener listener) {
      session(sessionId);
      aclListeners.put(listener, new Set[] { new HashSet<>(products), new HashSet<>(providerUuids) });
   }

   /** Ends a subscription (whoever holds the listener may end it, with or without a session). */
   public synchronized void removeAclListener(AclListener listener) {
      aclListeners.remove(listener);
   }

   private void notifyListeners(URI document, AccessControl[] changed) {
      List<AclListener> told = new ArrayList<>();
      synchronized (this) {
         for (Map.Entry<AclListener, Set<String>[]> entry : aclListeners.entrySet()) {
            if (passes(document.toString(), entry.getValue()[0], entry.getValue()[1])) {
               told.add(entry.getKey());
            }
         }
      }
      for (AclListener listener : told) {
         listener.aclChanged(document.toString(), copies(changed));
      }
   }

   private void validate(URI document, List<AccessControl> list) {
      if (document == null) {
         throw new InvalidArgument("document");
      }
      if (list == null) {
         throw new InvalidArgument("accessControlList");
      }
      for (AccessControl acl : list) {
         if (acl == null || acl.getPrincipal() == null || acl.getPrincipal().getName() == null
               || acl.getPrincipal().getName().isEmpty()) {
            throw new InvalidArgument("principal");
         }
         if (acl.getRoles() == null || acl.getRoles().length == 0) {
            throw new InvalidArgument("roles");
         }
         for (long role : acl.getRoles()) {
            if (!roles.containsKey(role)) {
               throw new InvalidArgument("roles");
            }
         }
      }
   }

   private AccessControl[] merge(URI document, List<? extends AccessControl> list) {
      List<AccessControlImpl> stored = acls.computeIfAbsent(document, d -> new ArrayList<>());
      for (AccessControl acl : list) {
         stored.removeIf(old -> samePrincipal(old.getPrincipal(), acl.getPrincipal()));
         AccessControlImpl copy = copy(acl);
         copy.setVersion(++version);
         stored.add(copy);
      }
      return copies(stored, false);
   }

   private Set<String> effectivePrivileges(URI document, String user, Collection<String> groups) {
      List<List<AccessControlImpl>> levels = new ArrayList<>();
      levels.add(acls.get(document));
      if (!globalDocument.equals(document)) {
         levels.add(acls.get(globalDocument));
      }
      Set<String> groupKeys = new HashSet<>();
      for (String group : groups == null ? Collections.<String> emptyList() : groups) {
         groupKeys.add(normalize(group));
      }
      String userKey = normalize(user);
      // The most specific level with an entry for the user or a group decides; there, the
      // user's own entries win over those of the groups.
      for (int level = 0; level < levels.size(); level++) {
         if (levels.get(level) == null) {
            continue;
         }
         List<AccessControlImpl> userEntries = new ArrayList<>();
         List<AccessControlImpl> groupEntries = new ArrayList<>();
         for (AccessControlImpl acl : levels.get(level)) {
            if (level > 0 && !acl.isPropagate()) {
               continue;
            }
            String name = normalize(acl.getPrincipal().getName());
            if (!acl.getPrincipal().isGroup() && name.equals(userKey)) {
               userEntries.add(acl);
            } else if (acl.getPrincipal().isGroup() && groupKeys.contains(name)) {
               groupEntries.add(acl);
            }
         }
         List<AccessControlImpl> deciding = userEntries.isEmpty() ? groupEntries : userEntries;
         if (!deciding.isEmpty()) {
            Set<String> result = new LinkedHashSet<>();
            for (AccessControlImpl acl : deciding) {
               for (long roleId : acl.getRoles()) {
                  RoleDef role = roles.get(roleId);
                  if (role != null) {
                     result.addAll(role.all ? privileges : role.privileges);
                  }
               }
            }
            return result;
         }
      }
      return new LinkedHashSet<>();
   }

   /** "name@domain" and "DOMAIN\name" name the same principal; case does not matter. */
   static String normalize(String principal) {
      if (principal == null) {
         return "";
      }
      String name = principal;
      int at = name.lastIndexOf('@');
      if (name.indexOf('\\') < 0 && at > 0) {
         name = name.substring(at + 1) + "\\" + name.substring(0, at);
      }
      return name.toLowerCase(Locale.ROOT);
   }

   private static boolean samePrincipal(Principal a, Principal b) {
      return a.isGroup() == b.isGroup() && normalize(a.getName()).equals(normalize(b.getName()));
   }

   private static AccessControl[] copies(List<AccessControlImpl> list, boolean propagatingOnly) {
      List<AccessControl> result = new ArrayList<>();
      for (AccessControlImpl acl : list) {
         if (!propagatingOnly || acl.isPropagate()) {
            result.add(copy(acl));
         }
      }
      return result.toArray(new AccessControl[0]);
   }

   private static AccessControl[] copies(AccessControl[] list) {
      AccessControl[] result = new AccessControl[list.length];
      for (int i = 0; i < list.length; i++) {
         result[i] = copy(list[i]);
      }
      return result;
   }

   /** Copies an entry (the service and its clients never share a mutable object). */
   public static AccessControlImpl copy(AccessControl acl) {
      AccessControlImpl copy = new AccessControlImpl();
      copy.setPrincipal(new PrincipalImpl(acl.getPrincipal().getName(), acl.getPrincipal().isGroup()));
      copy.setRoles(acl.getRoles() == null ? null : acl.getRoles().clone());
      copy.setPropagate(acl.isPropagate());
      copy.setVersion(acl.getVersion());
      return copy;
   }

   // ---------------------------------------------------------------- providers

   public synchronized void registerProvider(String sessionId, ProviderConfiguration config) {
      session(sessionId);
      checkConfig(config);
      if (providers.containsKey(config.getProviderUuid())) {
         throw new AlreadyExistsFault("Provider " + config.getProviderUuid() + " is already registered");
      }
      providers.put(config.getProviderUuid(), new ProviderConfigurationImpl(config));
   }

   public synchronized void reconfigureProvider(String sessionId, ProviderConfiguration config) {
      session(sessionId);
      checkConfig(config);
      provider(config.getProviderUuid());
      providers.put(config.getProviderUuid(), new ProviderConfigurationImpl(config));
   }

   /** Removes a provider and the documents it published. */
   public synchronized void unregisterProvider(String sessionId, String providerUuid) {
      session(sessionId);
      provider(providerUuid);
      providers.remove(providerUuid);
      removeContent(providerUuid);
   }

   /** Removes the documents a provider published; its registration stays. */
   public synchronized void resetProviderContent(String sessionId, String providerUuid) {
      session(sessionId);
      provider(providerUuid);
      removeContent(providerUuid);
   }

   /** @return a copy of the provider's configuration, or null when no such provider is registered */
   public synchronized ProviderConfiguration retrieveProviderConfig(String sessionId,
         String providerUuid) {
      session(sessionId);
      ProviderConfigurationImpl config = providers.get(providerUuid);
      return config == null ? null : new ProviderConfigurationImpl(config);
   }

   public synchronized ProviderConfiguration[] retrieveAllProviderConfigs(String sessionId) {
      session(sessionId);
      List<ProviderConfiguration> result = new ArrayList<>();
      for (ProviderConfigurationImpl config : providers.values()) {
         result.add(new ProviderConfigurationImpl(config));
      }
      return result.toArray(new ProviderConfiguration[0]);
   }

   private ProviderConfigurationImpl provider(String providerUuid) {
      ProviderConfigurationImpl config = providerUuid == null ? null : providers.get(providerUuid);
      if (config == null) {
         throw new NotFoundFault("No provider " + providerUuid);
      }
      return config;
   }

   private static void checkConfig(ProviderConfiguration config) {
      if (config == null) {
         throw new InvalidArgument("config");
      }
      if (config.getProviderUuid() == null || config.getProviderUuid().isEmpty()) {
         throw new InvalidArgument("providerUuid");
      }
      if (config.getProduct() == null || config.getProduct().isEmpty()) {
         throw new InvalidArgument("product");
      }
      if (config.getProviderKind() == null) {
         throw new InvalidArgument("providerKind");
      }
      ProviderConfiguration.ProviderKind kind;
      try {
         kind = ProviderConfiguration.ProviderKind.valueOf(config.getProviderKind());
      } catch (IllegalArgumentException e) {
         throw new InvalidArgument("providerKind");
      }
      if (kind == ProviderConfiguration.ProviderKind.atom_sub && config.getProviderFeed() == null) {
         throw new InvalidArgument("providerFeed");
      }
   }

   private void removeContent(String providerUuid) {
      documentProviders.values().removeIf(providerUuid::equals);
      store.removeProvider(providerUuid);
   }

   // ---------------------------------------------------------------- documents and queries

   /**
    * Stores a document the provider published (replacing the one with the same qs:id).
    *
    * @throws NotFoundFault when the provider is not registered
    */
   public synchronized void putDocument(String providerUuid, String xml) {
      provider(providerUuid);
      DocumentStore.Document document = store.put(providerUuid, xml);
      documentProviders.put(URI.create(document.id), providerUuid);
      if (document.resource != null) {
         documentProviders.put(URI.create(document.resource), providerUuid);
      }
   }

   /**
    * Runs an XQuery over the documents of the provider named by the option TARGET_SPECIFIC_UUID,
    * else of the providers of the product named by TARGET_SPECIFIC_PRODUCT, else of every provider.
    *
    * @return the "resultSet" XML
    */
   public String query(String sessionId, String xQuery, Map<String, Object> options) {
      List<String> targets = new ArrayList<>();
      synchronized (this) {
         session(sessionId);
         if (xQuery == null || xQuery.isEmpty()) {
            throw new InvalidArgument("query");
         }
         Object uuid = options == null ? null : options.get("TARGET_SPECIFIC_UUID");
         Object product = options == null ? null : options.get("TARGET_SPECIFIC_PRODUCT");
         for (ProviderConfigurationImpl config : providers.values()) {
            if (uuid != null ? uuid.equals(config.getProviderUuid())
                  : product == null || product.equals(config.getProduct())) {
               targets.add(config.getProviderUuid());
            }
         }
      }
      return store.query(xQuery, targets);
   }

   // ---------------------------------------------------------------- state

   private static final class RoleDef {
      final String name;
      final Set<String> privileges;
      final boolean all;

      RoleDef(String name, Set<String> privileges, boolean all) {
         this.name = name;
         this.privileges = privileges;
         this.all = all;
      }
   }

   private static final class Session {
      final String subject;
      final Date expires;

      Session(String subject, Date expires) {
         this.subject = subject;
         this.expires = expires;
      }
   }
}
