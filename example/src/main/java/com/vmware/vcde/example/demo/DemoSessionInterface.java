/*
 * Builds a fixed vAPI interface description from an interface id and a list of operation names.
 * Each name becomes a method identifier under that interface, and the identifier and definition
 * are made once and returned unchanged.
 */
package com.vmware.vcde.example.demo;

import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.provider.ApiInterface;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The example's vAPI session-manager interface (bean "sessionManagerApiInterface"): the inventory
 * service logs in to the pull provider through it.
 */
public class DemoSessionInterface implements ApiInterface {

   private final InterfaceIdentifier identifier;
   private final InterfaceDefinition definition;

   public DemoSessionInterface(String interfaceId, List<String> operations) {
      identifier = new InterfaceIdentifier(interfaceId);
      // LinkedHashSet keeps the given order and drops duplicate operation names.
      Set<MethodIdentifier> methods = new LinkedHashSet<>();
      for (String operation : operations) {
         methods.add(new MethodIdentifier(identifier, operation));
      }
      definition = new InterfaceDefinition(methods);
   }

   @Override
   public InterfaceIdentifier getIdentifier() {
      return identifier;
   }

   @Override
   public InterfaceDefinition getDefinition() {
      return definition;
   }
}
