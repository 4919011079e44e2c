// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class HostCommunication extends RuntimeFault {
   private static final long serialVersionUID = 1L;
}
