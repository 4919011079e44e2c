// Stand-in server: the lookup service of one management server (one instance per lookup URL, so a
// linked remote server has its own). Holds registrations in memory and answers the registry's
// list(filter) by service type and node. Reached through com.vmware.vim.vmomi.client stubs bound to
// the managed object "ServiceRegistration".
//
// Seed file (lines; '#' starts a comment; fields split on blanks; files relative to the seed file):
//   certificate <pem file>                 optional: chain presented over https (else not checked)
//   service <id> <product> <type> <node|-> <owner|-> [<display name ...>]
//   attr <key> <value ...>                 attribute of the service above
//   endpoint <protocol> <type> <url> [<pem file>,...]   endpoint of the service above, with the
//                                          certificates to trust there
package standin.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.MethodNotFound;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.vmomi.VmomiServer;

/**
 * Builds an in-memory set of lookup registrations from a line-based seed file, where each attr or
 * endpoint line is appended to the service line above it, and answers list(filter) calls that
 * arrive through invoke by service type and node. Stored entries are copied on register and again
 * on every reply, so callers never share the stored objects. Locking on the instance keeps
 * seeding, registering and listing consistent.
 */
public class LookupServiceServer implements VmomiServer, ServiceRegistration {

   /** Id of the registry's managed object. */
   public static final String REGISTRY_MO_ID = "ServiceRegistration";

   private final Map<String, Info> registrations = new LinkedHashMap<>();
   private volatile X509Certificate[] certificateChain;

   /** A lookup service holding the registrations of the seed file. */
   public LookupServiceServer(Path seed) {
      List<String> lines;
      try {
         lines = Files.readAllLines(seed);
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot read lookup seed " + seed, e);
      }
      Path dir = seed.toAbsolutePath().getParent();
      Info current = null;
      int number = 0;
      for (String raw : lines) {
         number++;
         String line = raw.replaceFirst("#.*", "").trim();
         if (line.isEmpty()) {
            continue;
         }
         String[] f = line.split("\\s+");
         String where = seed + ":" + number + ": ";
         switch (f[0]) {
         case "certificate":
            certificateChain = readCertificates(dir.resolve(f[1])).toArray(new X509Certificate[0]);
            break;
         case "service":
            if (f.length < 6) {
               throw new IllegalArgumentException(where + "service <id> <product> <type> <node> <owner> [name]");
            }
            current = new Info();
            current.setServiceId(f[1]);
            current.setServiceType(new ServiceType(f[2], f[3]));
            current.setNodeId("-".equals(f[4]) ? null : f[4]);
            current.setOwnerId("-".equals(f[5]) ? null : f[5]);
            current.setServiceNameDefault(f.length > 6 ? rest(line, 6) : f[1]);
            register(current);
            break;
         case "attr":
            if (current == null || f.length < 2) {
               throw new IllegalArgumentException(where + "attr <key> <value> after a service line");
            }
            current = add(current, new Attribute(f[1], f.length > 2 ? rest(line, 2) : ""));
            break;
         case "endpoint":
            if (current == null || f.length < 4) {
               throw new IllegalArgumentException(where + "endpoint <protocol> <type> <url> [pem,...] after a service line");
            }
            Endpoint endpoint = new Endpoint();
            endpoint.setEndpointType(new EndpointType(f[1], f[2]));
            endpoint.setUrl(URI.create(f[3]));
            List<String> trust = new ArrayList<>();
            if (f.length > 4) {
               for (String file : f[4].split(",")) {
                  for (X509Certificate cert : readCertificates(dir.resolve(file))) {
                     trust.add(encode(cert));
                  }
               }
            }
            endpoint.setSslTrust(trust.toArray(new String[0]));
            current = add(current, endpoint);
            break;
         default:
            throw new IllegalArgumentException(where + "unknown line kind " + f[0]);
         }
      }
   }

   /** Adds the registration, replacing one with the same service id. */
   public synchronized void register(Info info) {
      if (info == null || info.getServiceId() == null || info.getServiceType() == null) {
         throw new InvalidArgument("info");
      }
      registrations.put(info.getServiceId(), copy(info));
   }

   @Override
   public X509Certificate[] getCertificateChain() {
      X509Certificate[] chain = certificateChain;
      return chain == null ? null : chain.clone();
   }

   @Override
   public Object invoke(String moId, String method, Object[] args) {
      ManagedObjectReference mo = new ManagedObjectReference(REGISTRY_MO_ID, moId);
      if (!REGISTRY_MO_ID.equals(moId)) {
         throw new ManagedObjectNotFound(mo);
      }
      if ("list".equals(method) && args != null && args.length == 1
            && (args[0] == null || args[0] instanceof Filter)) {
         return list((Filter) args[0]);
      }
      // Only list is served on the registry object, unlike the real lookup service, which also
      // answers calls such as get, create and delete; every other method gives MethodNotFound
      // here.
      throw new MethodNotFound(mo, method);
   }

   @Override
   public synchronized Info[] list(Filter filter) {
      if (filter == null) {
         throw new InvalidArgument("filterCriteria");
      }
      String node = filter.getNodeId();
      List<Info> result = new ArrayList<>();
      for (Info info : registrations.values()) {
         // Matching looks only at service type and node id: the filter's endpoint type criterion
         // is ignored here, unlike the real service, which returns only registrations that have a
         // matching endpoint.
         if ((filter.getServiceType() == null || filter.getServiceType().equals(info.getServiceType()))
               && (node == null || node.isEmpty() || node.equals(info.getNodeId()))) {
            result.add(copy(info));
         }
      }
      return result.toArray(new Info[0]);
   }

   private synchronized Info add(Info info, Object part) {
      Info stored = registrations.get(info.getServiceId());
      if (part instanceof Attribute) {
         List<Attribute> list = new ArrayList<>(Arrays.asList(stored.getServiceAttributes()));
         list.add((Attribute) part);
         stored.setServiceAttributes(list.toArray(new Attribute[0]));
      } else {
         List<Endpoint> list = new ArrayList<>(Arrays.asList(stored.getServiceEndpoints()));
         list.add((Endpoint) part);
         stored.setServiceEndpoints(list.toArray(new Endpoint[0]));
      }
      return stored;
   }

   /** A deep copy, as a reply crossing the wire would be. */
   private static Info copy(Info from) {
      Info to = new Info();
      to.setServiceId(from.getServiceId());
      to.setNodeId(from.getNodeId());
      to.setOwnerId(from.getOwnerId());
      to.setServiceType(from.getServiceType());
      to.setServiceNameDefault(from.getServiceNameDefault());
      Attribute[] attributes = from.getServiceAttributes() == null ? new Attribute[0]
            : from.getServiceAttributes();
      Attribute[] attributeCopies = new Attribute[attributes.length];
      for (int i = 0; i < attributes.length; i++) {
         attributeCopies[i] = new Attribute(attributes[i].getKey(), attributes[i].getValue());
      }
      to.setServiceAttributes(attributeCopies);
      Endpoint[] endpoints = from.getServiceEndpoints() == null ? new Endpoint[0]
            : from.getServiceEndpoints();
      Endpoint[] endpointCopies = new Endpoint[endpoints.length];
      for (int i = 0; i < endpoints.length; i++) {
         Endpoint e = new Endpoint();
         e.setUrl(endpoints[i].getUrl());
         e.setEndpointType(endpoints[i].getEndpointType());
         e.setSslTrust(endpoints[i].getSslTrust() == null ? null : endpoints[i].getSslTrust().clone());
         endpointCopies[i] = e;
      }
      to.setServiceEndpoints(endpointCopies);
      return to;
   }

   private static String rest(String line, int field) {
      return line.split("\\s+", field + 1)[field];
   }

   private static List<X509Certificate> readCertificates(Path pem) {
      try (InputStream in = Files.newInputStream(pem)) {
         List<X509Certificate> certs = new ArrayList<>();
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         factory.generateCertificates(in).forEach(c -> certs.add((X509Certificate) c));
         return certs;
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot read certificates " + pem, e);
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Bad certificates in " + pem, e);
      }
   }

   private static String encode(X509Certificate cert) {
      try {
         return Base64.getEncoder().encodeToString(cert.getEncoded());
      } catch (CertificateException e) {
         throw new IllegalArgumentException(e);
      }
   }
}
