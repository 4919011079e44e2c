// Stand-in: SSO admin client of the SSO admin library, made by SsoClient.createAdminClient(); it
// calls the admin stand-in (standin.sso.SsoServer) under the SSO client's session, if any.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.DomainManagement;
import com.vmware.vim.sso.admin.Domains;
import com.vmware.vim.sso.admin.ExternalDomain;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.ServerConfigurator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import standin.sso.SsoServer;

public class AdminClient {

   private final SsoServer server;
   private final Supplier<String> session;
   private volatile boolean disposed;

   /**
    * @param session gives the current admin session id of the SSO client (null when not logged in)
    */
   public AdminClient(SsoServer server, Supplier<String> session) {
      this.server = server;
      this.session = session;
   }

   public ServerConfigurator getServerConfigurator() {
      return () -> live().getIssuerCertificates();
   }

   public DomainManagement getDomainManagement() {
      return new DomainManagement() {
         @Override
         public Domains getDomains() {
            Set<ExternalDomain> domains = new LinkedHashSet<>();
            for (Map.Entry<String, String> domain : live().getExternalDomains(session.get()).entrySet()) {
               domains.add(new ExternalDomain(domain.getKey(), domain.getValue()));
            }
            return new Domains(domains);
         }

         @Override
         public String getSystemDomainName() {
            return live().getSystemDomainName(session.get());
         }

         @Override
         public String getLocalOSDomainName() {
            return live().getLocalOSDomainName(session.get());
         }
      };
   }

   public PrincipalDiscovery getPrincipalDiscovery() {
      return principal -> {
         Set<Group> groups = new LinkedHashSet<>();
         for (PrincipalId group : live().findNestedParentGroups(session.get(), principal)) {
            groups.add(new Group(group));
         }
         return groups;
      };
   }

   /** Releases the client; later calls fail. */
   public void dispose() {
      disposed = true;
   }

   private SsoServer live() {
      if (disposed) {
         throw new IllegalStateException("The SSO admin client has been disposed");
      }
      return server;
   }
}
