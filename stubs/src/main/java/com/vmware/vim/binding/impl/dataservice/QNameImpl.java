// Stand-in: data-service (inventory service) binding of a qualified XML name.
package com.vmware.vim.binding.impl.dataservice;

import com.vmware.vim.binding.dataservice.QName;

import java.util.Objects;

/** Equal to any QName with the same namespace and local name. */
public class QNameImpl implements QName {
   private final String namespace;
   private final String name;

   public QNameImpl(String namespace, String name) {
      this.namespace = namespace;
      this.name = name;
   }

   @Override
   public String getNamespace() {
      return namespace;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof QName && Objects.equals(namespace, ((QName) other).getNamespace())
            && Objects.equals(name, ((QName) other).getName());
   }

   @Override
   public int hashCode() {
      return Objects.hash(namespace, name);
   }

   @Override
   public String toString() {
      return "{" + namespace + "}" + name;
   }
}
