/*
 * Checks service lookup in three settings. The example's own lookup manager answers from its
 * registrations. Separately built lookup managers read a lookup server seeded with a few services
 * to show how endpoints are picked and how misses fail. The global and cloud managers find a
 * linked remote server by host name with a user's token. Tokens come from the SSO server found at
 * the local token service URL.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.common.services.exceptions.EndPointNotFoundException;
import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.exceptions.ServiceNotFoundException;
import com.vmware.vcde.common.services.lookup.CisEndPointType;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.lookup.Constants;
import com.vmware.vcde.common.services.lookup.GlobalLookupManager;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.lookup.Service;
import com.vmware.vcde.common.services.sso.CloudSecurityTokenManager;
import com.vmware.vcde.util.PooledAutoCloseFactory.PooledAutoClose;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;

import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.lookup.LookupServiceServer;
import standin.sso.SsoServer;

class LookupTest {

   /**
    * Node id written as cell.uuid, so only services registered on this node are chosen.
    */
   static final String CELL = "6f1d5a2e-0000-4000-8000-000000000001";
   /**
    * Service ids of the local and the linked remote vCenter server.
    */
   static final String LOCAL_VC = "0a1b2c3d-0000-4000-8000-00000000a001";
   static final String REMOTE_VC = "0a1b2c3d-0000-4000-8000-00000000b002";

   /** A token of a user of the local SSO service, as the user's own login gives it. */
   static SamlToken userToken(long lifetimeSec) throws Exception {
      // Calling server first starts the example, which seeds the servers this lookup finds. The
      // token lives lifetimeSec seconds.
      Example.server(); // the stand-ins are seeded from the example's settings
      return Servers.find("https://vc.example.local/sts/STSService/vsphere.local", SsoServer.class)
            .acquireTokenByPassword("alice@corp.example.com", "alice!23", lifetimeSec, null);
   }

   @Test
   void localLookupAnswersFromTheRegistrations() throws Exception {
      LookupManager lookup = Example.bean(LookupManager.class);
      assertEquals(URI.create("https://vc.example.local/sts/STSService/vsphere.local"),
            lookup.getSsoEndPoint(false).getUrl());
      assertEquals("sso-0001", lookup.getSsoServiceInfo(false).getServiceId());
      assertEquals("invsvc-0001", lookup.getInvSvcServiceInfo(true).getServiceId());
      assertEquals("/invsvc/vmomi/sdk", lookup.getInvSvcEndPoint(true).getUrl().getPath());
      assertEquals("/invsvc/vapi", lookup.getAuthzServiceEndPoint(false).getUrl().getPath());
      assertEquals("/ds/vapi", lookup.getDataServiceEndPoint(true).getUrl().getPath());
      assertEquals("/sdk", lookup.getVcenterEndPoint(false).getUrl().getPath());
      assertEquals("/api", lookup.getCsVapiEndPoint(false).getUrl().getPath());
      assertEquals("/ls/sdk", lookup.getLicenseSvcEndPoint(false).getUrl().getPath());
      assertEquals("/pbm/sdk", lookup.getSpbmEndPoint(lookup.getSpbmServiceInfo(false), false).getUrl().getPath());
      assertEquals("/vsm/sdk", lookup.getVsmEndPoint(lookup.getVsmServiceInfo(false), false).getUrl().getPath());
      assertEquals("cls", lookup.getCmServiceName(Service.ContentLibraryService));
      assertEquals("/cls/vapi", lookup.getVcdeServiceEndPoint(Service.ContentLibraryService, false).getUrl().getPath());
      assertEquals("/vdcs", lookup.getVcdeServiceEndPoint(Service.VdcService, false).getUrl().getPath());
      assertEquals("vdcs-0001", lookup.getVdcsServices(false)[0].getServiceId());
      assertEquals("hvc-0001", lookup.getHvcServices(false, true)[0].getServiceId());
      assertEquals(1, lookup.getVpxdServices(false, false).length);
      assertEquals(LOCAL_VC, lookup.getLocalVpxdService(false).getServiceId());
      // The id comparison ignores case, so the upper-case form of the local id still counts as
      // linked.
      assertTrue(lookup.isLinkedVc(LOCAL_VC.toUpperCase()));
      assertFalse(lookup.isLinkedVc(REMOTE_VC));
      assertEquals("cls-0001", lookup.getService(LOCAL_VC, Constants.CLS_SERVICE_TYPE).getServiceId());
      assertEquals(URI.create("https://vc.example.local/sca"), lookup.getScaUri());
      // The pooled client is returned when each try block ends.
      try (PooledAutoClose<SsoClient> sso = lookup.getSsoClientAuthenticated()) {
         sso.getClient().refresh(); // logged in as the solution user
      }
      try (PooledAutoClose<SsoClient> sso = lookup.getSsoClientUnauthenticated()) {
         // The unauthenticated client can still read the issuers' certificates, and two are
         // registered.
         assertEquals(2, sso.getClient().createAdminClient().getServerConfigurator().getIssuersCertificates().size());
      }
   }

   @Test
   void lookupChoosesByNodeTypeAndProtocolAndFailsAsTheCodeSays() throws Exception {
      // Each service line names id, product, type and node. Each endpoint line gives protocol,
      // endpoint type and URL, and belongs to the service line above it.
      Servers.register("https://lookup.s1.test/lookupservice/sdk", new LookupServiceServer(OwnBeans.seed(String.join("\n",
            "service inv-9 com.vmware.cis cs.inventory other-node -",
            "endpoint http com.vmware.cis.inventory https://other.s1.test/invsvc",
            "service inv-1 com.vmware.cis cs.inventory " + CELL + " -",
            "endpoint http com.vmware.cis.inventory https://vc.s1.test/invsvc",
            "service vapi-1 com.vmware.cis cs.vapi " + CELL + " -",
            "endpoint vapi.json.http com.vmware.vapi.endpoint http://localhost:1080/api",
            "endpoint vapi.json.https com.vmware.vapi.endpoint https://vc.s1.test/api",
            "service ds-1 com.vmware.cis cs.ds " + CELL + " -",
            "endpoint http com.vmware.cis.ds.other https://vc.s1.test/ds"))));
      LookupManager lookup = OwnBeans.withSettings("dev.env=true\ncell.uuid=" + CELL
            + "\nls.url=https://lookup.s1.test/lookupservice/sdk\n").getBean(LookupManager.class);
      // inv-9 is registered on other-node, so inv-1 on CELL is the one chosen.
      assertEquals(URI.create("https://vc.s1.test/invsvc"), lookup.getInvSvcEndPoint(false).getUrl());
      // true selects the vapi.json.http endpoint and false the vapi.json.https one.
      assertEquals(URI.create("http://localhost:1080/api"), lookup.getCsVapiEndPoint(true).getUrl());
      assertEquals(URI.create("https://vc.s1.test/api"), lookup.getCsVapiEndPoint(false).getUrl());
      // ds-1 exists but only has an endpoint of another type, so the endpoint is not found. No
      // license service is registered at all, so the service is not found.
      assertThrows(EndPointNotFoundException.class, () -> lookup.getDataServiceEndPoint(false));
      assertThrows(ServiceNotFoundException.class, () -> lookup.getLicenseSvcEndPoint(false));

      // Without dev.env the local identity daemon names the lookup service, not ls.url
      LookupManager joined = OwnBeans.withSettings("dev.env=false\ncell.uuid=" + CELL
            + "\nls.url=https://lookup.s1.test/lookupservice/sdk\n").getBean(LookupManager.class);
      // The id invsvc-0001 comes from the example's own registrations; the seeded server would
      // have answered inv-1.
      assertEquals("invsvc-0001", joined.getInvSvcServiceInfo(false).getServiceId());

      LookupManager unreachable = OwnBeans.withSettings("dev.env=true\ncell.uuid=" + CELL
            + "\nls.url=https://nowhere.s1.test/lookupservice/sdk\n").getBean(LookupManager.class);
      LookupException failed = assertThrows(LookupException.class, () -> unreachable.getInvSvcEndPoint(false));
      // The unreachable URL is tried three times before the lookup gives up with this message.
      assertEquals("Failed after 3 attempts of looking up service com.vmware.cis:cs.inventory", failed.getMessage());
   }

   @Test
   void linkedRemoteServerIsFoundByHostWithAUsersToken() throws Exception {
      SamlToken user = userToken(600);
      GlobalLookupManager global = Example.bean(GlobalLookupManager.class);
      CloudLookupManager cloud = Example.bean(CloudLookupManager.class);
      // The host matches although it is written in upper case, and port 443 is given.
      assertEquals(REMOTE_VC, global.getVcServerGuid("VC2.example.local", 443L, user));
      assertTrue(cloud.isLinkedVc(REMOTE_VC));
      assertEquals("sso-0002", cloud.getService(REMOTE_VC, ServiceTypes.SSO).getServiceId());
      // The remote server has an SSO registration but no HVC one.
      assertThrows(LookupException.class, () -> cloud.getService(REMOTE_VC, Constants.HVC_SERVICE_TYPE));
      // The endpoint URL is built from the lower-case host with the port 443.
      assertEquals(URI.create("https://vc2.example.local:443/cls/vapi"),
            global.getClsServiceEndpoint(REMOTE_VC, CisEndPointType.CLS.getType()).getUrl());
      assertEquals(443, global.getVcHttpsPort(REMOTE_VC));
      // The user's token is exchanged for one issued by the remote token service, with the same
      // subject.
      SamlToken remote = Example.bean(CloudSecurityTokenManager.class).getToken(user, user, REMOTE_VC);
      assertEquals("https://vc2.example.local/sts/STSService/vsphere.local", remote.getIssuer());
      assertEquals(user.getSubject(), remote.getSubject());

      // A server of the local lookup service is found there, without its token service
      assertEquals(LOCAL_VC, global.getVcServerGuid("vc.example.local", null, null));
      // A server found without a token service reports -1 as its HTTPS port.
      assertEquals(-1, global.getVcHttpsPort(LOCAL_VC));

      LookupException unknown = assertThrows(LookupException.class,
            () -> global.getVcServerGuid("vc9.example.local", null, user));
      assertEquals("Connection error during cloud gateway lookup.", unknown.getMessage());
      // A guid that no lookup knows also fails with a LookupException.
      assertThrows(LookupException.class, () -> global.getVcHttpsPort("0a1b2c3d-0000-4000-8000-00000000c003"));
   }
}
