package com.vmware.vcde.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class IPResolverUtilTest {

   @Test
   void ipLiteralsResolveWithoutLookup() {
      assertEquals("127.0.0.1", IPResolverUtil.getInetAddress("127.0.0.1").getHostAddress());
      assertEquals(true, IPResolverUtil.getInetAddress("::1") instanceof Inet6Address);
   }

   @Test
   void hostNameResolvesThroughDig() throws Exception {
      // The build resolves this name too (Maven Central), so the machine's DNS answers it.
      InetAddress address = IPResolverUtil.getInetAddress("repo.maven.apache.org");
      assertNotNull(address);
      assertEquals("repo.maven.apache.org", address.getHostName());
   }

   @Test
   void nameThatDigWouldReadAsAnOptionIsNotResolved() {
      assertNull(IPResolverUtil.getInetAddress("-h"));
   }
}
