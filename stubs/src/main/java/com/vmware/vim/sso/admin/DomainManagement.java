// Stand-in: domain management of the SSO admin library (needs a logged-in SSO client).
package com.vmware.vim.sso.admin;

public interface DomainManagement {

   Domains getDomains();

   String getSystemDomainName();

   String getLocalOSDomainName();
}
