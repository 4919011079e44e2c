/*
 * Thrown by CertUtils, with a message and a cause, when a keystore cannot be loaded or enumerated.
 */
package com.vmware.vcde.common.services.cert;

import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * Fault raised when a certificate key store cannot be loaded or read.
 */
public class CertificateStoreFault extends RuntimeFault {

   private static final long serialVersionUID = 1L;

}
