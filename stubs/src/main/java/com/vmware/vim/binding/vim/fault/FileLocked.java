// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vim.fault;

public class FileLocked extends FileFault {
   private static final long serialVersionUID = 1L;
}
