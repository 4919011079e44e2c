// Stand-in: server configuration of the SSO admin library (readable without login).
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ServerConfigurator {

   /** The token service's signing certificate chain, signing certificate first. */
   List<X509Certificate> getIssuersCertificates();
}
