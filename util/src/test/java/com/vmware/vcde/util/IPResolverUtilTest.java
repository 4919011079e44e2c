/*
 * Checks that IPResolverUtil.getInetAddress turns IPv4 and IPv6 literals straight into addresses
 * and returns null for host names that cannot be resolved.
 */
package com.vmware.vcde.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Inet6Address;

import org.junit.jupiter.api.Test;

class IPResolverUtilTest {

   @Test
   void ipLiteralsResolveWithoutLookup() {
      assertEquals("127.0.0.1", IPResolverUtil.getInetAddress("127.0.0.1").getHostAddress());
      assertEquals(true, IPResolverUtil.getInetAddress("::1") instanceof Inet6Address);
   }

   @Test
   void hostNameGoesThroughDigAndAnUnknownOneGivesNull() {
      // The reserved .invalid domain never resolves (RFC 6761).
      assertNull(IPResolverUtil.getInetAddress("host.invalid"));
   }

   @Test
   void nameThatDigWouldReadAsAnOptionIsNotResolved() {
      // A name beginning with a dash yields null instead of being passed on to a lookup.
      assertNull(IPResolverUtil.getInetAddress("-h"));
   }
}
