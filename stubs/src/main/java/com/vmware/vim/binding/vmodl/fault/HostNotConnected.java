// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl.fault;

public class HostNotConnected extends HostCommunication {
   private static final long serialVersionUID = 1L;
}
