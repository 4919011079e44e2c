// Stand-in server: the SSO token service (STS) and the SSO admin service, in process, answering at
// the URLs standin.Servers registers it under (list the same class and seed for both URLs).
//
// Seed: a java Properties file; file names are relative to the seed file's folder.
//   domain.system=vsphere.local            system domain (default vsphere.local)
//   domain.localos=localos                 local OS domain (default localos)
//   domain.external.<name>=<alias>         an external domain and its alias
//   user.<name>@<domain>=<password>        a user (any domain)
//   solution.<name>=<PEM certificate file> a solution user of the system domain, known by its
//                                          certificate (the holder-of-key identity)
//   group.<name>@<domain>=<member>, ...    a group; members are name@domain of users, solution
//                                          users or groups (nested groups), declared anywhere
//   signing.key=<PKCS#8 PEM file>          the key that signs tokens, and its certificate chain
//   signing.certs=<PEM file>               (signing certificate first); both absent: a root and a
//                                          signing certificate are generated at start
//   trust.external.<n>=<PEM file>          certificates of other token services whose tokens are
//                                          exchanged (acquireTokenByExternalToken)
//   issuer=<name>                          issuer written into tokens (default urn:standin:sts:<system domain>)
//   token.maxLifetimeSeconds=2592000       longest lifetime a token is issued for
//   request.clockToleranceSeconds=300      allowed age/skew of a signed request
// The signing chain is also the certificate chain the service presents to its clients as its TLS
// identity: a client trusts it when its trust store holds one of these certificates.
// Token validation for other stand-ins: validate(SamlToken) on the instance; verifyHolderOfKey
// for a proof.
package standin.sso;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Servers;

public class SsoServer {

   private final Directory directory;
   private final PrivateKey signingKey;
   private final List<X509Certificate> signingChain;
   private final List<X509Certificate> externalIssuers = new ArrayList<>();
   private final String issuer;
   private final long maxLifetimeSec;
   private final long requestToleranceMillis;
   /** Admin session id to the token it was opened with. */
   private final Map<String, SamlTokenImpl> adminSessions = new ConcurrentHashMap<>();

   public SsoServer(Path seed) throws IOException {
      Properties p = new Properties();
      try (Reader reader = Files.newBufferedReader(seed)) {
         p.load(reader);
      }
      Path dir = seed.toAbsolutePath().getParent();
      directory = new Directory(p.getProperty("domain.system", "vsphere.local").trim(),
            p.getProperty("domain.localos", "localos").trim());
      issuer = p.getProperty("issuer", "urn:standin:sts:" + directory.systemDomain).trim();
      maxLifetimeSec = Long.parseLong(p.getProperty("token.maxLifetimeSeconds", "2592000").trim());
      requestToleranceMillis = 1000 * Long.parseLong(
            p.getProperty("request.clockToleranceSeconds", "300").trim());
      if (p.getProperty("signing.key") != null && p.getProperty("signing.certs") != null) {
         signingKey = Certificates.readPrivateKey(dir.resolve(p.getProperty("signing.key").trim()));
         signingChain = Collections.unmodifiableList(
               Certificates.readCertificates(dir.resolve(p.getProperty("signing.certs").trim())));
      } else {
         KeyPair root = Certificates.newKeyPair();
         KeyPair signing = Certificates.newKeyPair();
         String rootCn = "Stand-in SSO root " + directory.systemDomain;
         X509Certificate rootCert = Certificates.selfSigned(rootCn, root, true, Duration.ofDays(3650));
         signingKey = signing.getPrivate();
         signingChain = List.of(Certificates.issue("Stand-in SSO signing " + directory.systemDomain,
               signing.getPublic(), rootCn, root.getPrivate(), false, Duration.ofDays(3650)), rootCert);
      }
      Map<String, String> groups = new LinkedHashMap<>();
      for (String key : new java.util.TreeSet<>(p.stringPropertyNames())) {
         String value = p.getProperty(key).trim();
         if (key.startsWith("domain.external.")) {
            directory.externalDomains.put(key.substring("domain.external.".length()), value);
         } else if (key.startsWith("trust.external.")) {
            externalIssuers.addAll(Certificates.readCertificates(dir.resolve(value)));
         } else if (key.startsWith("group.")) {
            groups.put(key.substring("group.".length()), value);
         }
      }
      for (String key : p.stringPropertyNames()) {
         String value = p.getProperty(key).trim();
         if (key.startsWith("user.")) {
            directory.add(new Directory.Principal(Directory.upn(key.substring(5)),
                  Directory.Kind.USER, value, null));
         } else if (key.startsWith("solution.")) {
            directory.add(new Directory.Principal(new PrincipalId(key.substring(9), directory.systemDomain),
                  Directory.Kind.SOLUTION, null, Certificates.readCertificates(dir.resolve(value)).get(0)));
         }
      }
      for (String group : groups.keySet()) {
         directory.add(new Directory.Principal(Directory.upn(group), Directory.Kind.GROUP, null, null));
      }
      for (Map.Entry<String, String> group : groups.entrySet()) {
         for (String member : group.getValue().split(",")) {
            if (!member.isBlank()) {
               directory.addMember(Directory.upn(group.getKey()), member.trim());
            }
         }
      }
   }

   // --- token service ---

   /** The signing certificate first, then its issuers. */
   public List<X509Certificate> getIssuerCertificates() {
      return signingChain;
   }

   /** Issues the token a client stand-in asked for, or refuses the request. */
   public SamlTokenImpl handle(TokenRequest request)
         throws InvalidTokenException, TokenRequestRejectedException {
      if (Math.abs(System.currentTimeMillis() - request.timestamp) > requestToleranceMillis) {
         throw new TokenRequestRejectedException("The request is too old or from the future");
      }
      boolean proven = request.isSignedByCertificate();
      if (request.certificate != null && !proven) {
         throw new TokenRequestRejectedException(
               "The request is not signed with the key of the holder-of-key certificate");
      }
      long now = System.currentTimeMillis();
      long expiry = now + 1000 * Math.min(Math.max(request.lifetimeSec, 0), maxLifetimeSec);
      switch (request.operation) {
         case BY_CERTIFICATE: {
            Directory.Principal solution = registeredSolution(request);
            if (request.actAsXml == null) {
               return issue(solution.id, directory.nestedParentGroups(solution), now, expiry,
                     request.renewable, request.delegable, request.certificate, List.of(),
                     request.audience);
            }
            SamlTokenImpl actAs = validate(request.actAsXml);
            requireDelegable(actAs);
            return issue(actAs.getSubject(), actAs.getGroupList(), now,
                  Math.min(expiry, actAs.getExpirationTime().getTime()), request.renewable,
                  request.delegable, request.certificate, append(actAs.getDelegationChain(), solution.id),
                  request.audience);
         }
         case BY_TOKEN: {
            SamlTokenImpl presented = validate(request.tokenXml);
            requireHolder(presented, request);
            X509Certificate holder = request.certificate;
            List<PrincipalId> chain = presented.getDelegationChain();
            if (request.delegateTo != null) {
               Directory.Principal delegate = directory.solutionByName(request.delegateTo);
               if (delegate == null) {
                  throw new TokenRequestRejectedException("Unknown delegate " + request.delegateTo);
               }
               holder = delegate.certificate;
               chain = append(chain, delegate.id);
            }
            if (holder == null ? presented.getConfirmationCertificate() != null
                  : !holder.equals(presented.getConfirmationCertificate())) {
               requireDelegable(presented);
               Directory.Principal newHolder = holder == null ? null : directory.solutionByCertificate(holder);
               if (request.delegateTo == null && newHolder != null) {
                  chain = append(chain, newHolder.id);
               }
            }
            return issue(presented.getSubject(), presented.getGroupList(), now,
                  Math.min(expiry, presented.getExpirationTime().getTime()), request.renewable,
                  request.delegable, holder, chain, request.audience);
         }
         case RENEW: {
            SamlTokenImpl presented = validate(request.tokenXml);
            if (!presented.isRenewable()) {
               throw new TokenRequestRejectedException("The token " + presented.getId() + " is not renewable");
            }
            if (presented.getConfirmationCertificate() != null) {
               requireHolder(presented, request);
            } else {
               registeredSolution(request);
            }
            return issue(presented.getSubject(), presented.getGroupList(), now, expiry, true,
                  presented.isDelegable(), presented.getConfirmationCertificate(),
                  presented.getDelegationChain(), presented.getAudience());
         }
         case BY_EXTERNAL_TOKEN: {
            List<X509Certificate> trusted = new ArrayList<>(externalIssuers);
            trusted.add(signingChain.get(0));
            SamlTokenImpl external = validate(request.tokenXml, trusted);
            SamlTokenImpl source = request.actAsXml == null ? external : validate(request.actAsXml, trusted);
            requireHolder(source, request);
            return issue(source.getSubject(), source.getGroupList(), now,
                  Math.min(expiry, source.getExpirationTime().getTime()), request.renewable,
                  request.delegable, request.certificate, source.getDelegationChain(), request.audience);
         }
         default:
            throw new TokenRequestRejectedException("Unsupported request " + request.operation);
      }
   }

   /**
    * A bearer token (or, with a certificate, a holder-of-key token) for a user of the seed who
    * gives the right password; delegable and renewable. Stands for the user's own login.
    */
   public SamlTokenImpl acquireTokenByPassword(String upn, String password, long lifetimeSec,
         X509Certificate holderOfKey) throws TokenRequestRejectedException {
      Directory.Principal user = directory.find(Directory.upn(upn));
      if (user == null || user.kind != Directory.Kind.USER || !user.password.equals(password)) {
         throw new TokenRequestRejectedException("Invalid credentials for " + upn);
      }
      long now = System.currentTimeMillis();
      return issue(user.id, directory.nestedParentGroups(user), now,
            now + 1000 * Math.min(lifetimeSec, maxLifetimeSec), true, true, holderOfKey, List.of(),
            java.util.Set.of());
   }

   /**
    * The token-validation entry point for other stand-ins: the token was signed by this service
    * and is valid now.
    *
    * @return the token as parsed from its XML
    */
   public SamlTokenImpl validate(SamlToken token) throws InvalidTokenException {
      if (token == null) {
         throw new InvalidTokenException("No token");
      }
      return validate(token.toXml());
   }

   /** As {@link #validate(SamlToken)}, for a token received as XML text. */
   public SamlTokenImpl validate(String tokenXml) throws InvalidTokenException {
      return validate(tokenXml, List.of(signingChain.get(0)));
   }

   /**
    * Checks a holder-of-key proof: the signature of the data was made with the private key of the
    * token's confirmation certificate. Bearer tokens fail.
    */
   public static void verifyHolderOfKey(SamlToken token, byte[] data, byte[] signature)
         throws InvalidTokenException {
      if (token.getConfirmationCertificate() == null) {
         throw new InvalidTokenException("The token " + token.getId() + " is not a holder-of-key token");
      }
      if (!Crypto.verify(token.getConfirmationCertificate(), data, signature)) {
         throw new InvalidTokenException("The request is not signed by the holder of token " + token.getId());
      }
   }

   private SamlTokenImpl validate(String tokenXml, List<X509Certificate> signers) throws InvalidTokenException {
      SamlTokenImpl parsed = new SamlTokenImpl(tokenXml);
      parsed.verifySignature(signers);
      parsed.checkTime(0);
      return parsed;
   }

   private SamlTokenImpl issue(PrincipalId subject, List<PrincipalId> groups, long start, long expiry,
         boolean renewable, boolean delegable, X509Certificate holder, List<PrincipalId> chain,
         java.util.Set<String> audience) {
      return new SamlTokenImpl("_" + UUID.randomUUID(), issuer, subject, groups, new Date(start),
            new Date(expiry), renewable, delegable, holder, chain, audience)
                  .sign(signingKey, signingChain.get(0));
   }

   private Directory.Principal registeredSolution(TokenRequest request) throws TokenRequestRejectedException {
      if (request.certificate == null) {
         throw new TokenRequestRejectedException("The request carries no holder-of-key certificate");
      }
      Directory.Principal solution = directory.solutionByCertificate(request.certificate);
      if (solution == null) {
         throw new TokenRequestRejectedException("The certificate "
               + request.certificate.getSubjectX500Principal() + " is not registered as a solution user");
      }
      return solution;
   }

   /** A holder-of-key token is only used by its holder: the request is signed with its key. */
   private static void requireHolder(SamlTokenImpl token, TokenRequest request)
         throws TokenRequestRejectedException {
      X509Certificate holder = token.getConfirmationCertificate();
      if (holder != null && !(holder.equals(request.certificate) && request.isSignedByCertificate())) {
         throw new TokenRequestRejectedException("The request is not signed by the holder of token "
               + token.getId() + " of " + token.getSubject());
      }
   }

   private static void requireDelegable(SamlTokenImpl token) throws TokenRequestRejectedException {
      if (!token.isDelegable()) {
         throw new TokenRequestRejectedException("The token " + token.getId() + " of "
               + token.getSubject() + " is not delegable");
      }
   }

   private static List<PrincipalId> append(List<PrincipalId> chain, PrincipalId next) {
      List<PrincipalId> result = new ArrayList<>(chain);
      result.add(next);
      return result;
   }

   // --- admin service ---

   /**
    * Opens an admin session with a valid token of this service; a holder-of-key token needs the
    * holder's signature over "admin-login:" + token id + ":" + timestamp.
    *
    * @return the session id
    */
   public String adminLogin(SamlToken token, long timestamp, byte[] proof) throws InvalidTokenException {
      SamlTokenImpl valid = validate(token);
      if (Math.abs(System.currentTimeMillis() - timestamp) > requestToleranceMillis) {
         throw new InvalidTokenException("The login request is too old or from the future");
      }
      if (valid.getConfirmationCertificate() != null) {
         verifyHolderOfKey(valid, ("admin-login:" + valid.getId() + ":" + timestamp)
               .getBytes(java.nio.charset.StandardCharsets.UTF_8), proof);
      }
      String session = UUID.randomUUID().toString();
      adminSessions.put(session, valid);
      return session;
   }

   public void adminLogout(String session) {
      if (session != null) {
         adminSessions.remove(session);
      }
   }

   /** @return the token of a live session (known and its token not expired), or null */
   public SamlToken adminSession(String session) {
      SamlTokenImpl token = session == null ? null : adminSessions.get(session);
      if (token != null && token.getExpirationTime().getTime() <= System.currentTimeMillis()) {
         adminSessions.remove(session);
         return null;
      }
      return token;
   }

   public String getSystemDomainName(String session) {
      requireSession(session);
      return directory.systemDomain;
   }

   public String getLocalOSDomainName(String session) {
      requireSession(session);
      return directory.localOsDomain;
   }

   /** External domain names and their aliases. */
   public Map<String, String> getExternalDomains(String session) {
      requireSession(session);
      return new LinkedHashMap<>(directory.externalDomains);
   }

   /** Every group the principal belongs to, directly or through nested groups. */
   public List<PrincipalId> findNestedParentGroups(String session, PrincipalId principal)
         throws InvalidPrincipalException {
      requireSession(session);
      Directory.Principal entry = principal == null ? null : directory.find(principal);
      if (entry == null) {
         throw new InvalidPrincipalException("Principal " + principal + " does not exist", principal);
      }
      return directory.nestedParentGroups(entry);
   }

   private void requireSession(String session) {
      if (adminSession(session) == null) {
         throw new SecurityException("Not authenticated: no live SSO admin session");
      }
   }
}
