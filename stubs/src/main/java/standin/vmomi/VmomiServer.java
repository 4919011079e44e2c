// Stand-in infrastructure: an in-process server that vmomi client stand-ins call (see
// com.vmware.vim.vmomi.client.impl.ClientImpl); registered in standin.Servers under its URL.
package standin.vmomi;

import java.security.cert.X509Certificate;

public interface VmomiServer {

   /**
    * Runs a method of one of the server's managed objects.
    *
    * @param moId id of the managed object the stub is bound to
    * @param method name of the method
    * @param args arguments of the call (null for none)
    * @return the result (a copy the caller may keep)
    * @throws RuntimeException the fault the server answers (a vmodl fault)
    */
   Object invoke(String moId, String method, Object[] args);

   /** @return the certificate chain the server presents over https, or null to present none */
   X509Certificate[] getCertificateChain();
}
