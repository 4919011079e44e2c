/*
 * Checks the security token manager against the registered SSO servers: caching of the solution
 * user's own token, act-as, renewed and delegated tokens, the security contexts and signing info
 * built from them, and solution logins of an SSO admin client and an inventory query client. An
 * unknown solution certificate, expired or foreign tokens, and a token request for a remote server
 * all surface as TokenProviderException. The domain alias tests check case-insensitive lookup, and
 * drive the refresh by capturing its scheduled task instead of letting it run in the background.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.CloudSecurityTokenManager;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.common.services.sso.SolutionUserStore;
import com.vmware.vcde.common.services.sso.impl.DefaultDomainAliasMapping;
import com.vmware.vcde.common.services.sso.impl.DomainAliasMapping;
import com.vmware.vcde.common.services.sso.impl.DummyDomainAliasMapping;
import com.vmware.vcde.common.services.sso.impl.SecurityTokenManagerImpl;
import com.vmware.vcde.concurrent.impl.BackgroundExecutorServiceImpl;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import standin.Servers;
import standin.lookup.LookupServiceServer;
import standin.sso.Certificates;
import standin.sso.SsoServer;

class SsoTokenTest {

   /**
    * Subject expected of every token the manager obtains for itself, including delegated ones.
    */
   private static final String SOLUTION = "vcde-machine-0001@vsphere.local";

   @Test
   void solutionUserTokensComeFromTheTokenService() throws Exception {
      SecurityTokenManager tokens = Example.bean(SecurityTokenManager.class);
      SolutionUserStore solution = Example.bean(SolutionUserStore.class);
      SamlToken first = tokens.getToken();
      SamlToken token = tokens.getToken(7200); // less life left than asked for: a new one
      assertNotSame(first, token);
      // The replacement becomes the cached token, so the no-argument call now returns it.
      assertSame(token, tokens.getToken());
      assertEquals(SOLUTION, token.getSubject().toString());
      // The solution token is bound to the certificate of the solution user store.
      assertEquals(solution.getCertificate(), token.getConfirmationCertificate());

      SamlToken user = LookupTest.userToken(600);
      // The act-as token keeps the user as subject and records the solution principal as its only
      // delegate.
      SamlToken actAs = tokens.getActAsToken(user);
      assertEquals(user.getSubject(), actAs.getSubject());
      assertEquals(List.of(new PrincipalId("vcde-machine-0001", "vsphere.local")), actAs.getDelegationChain());
      // Renewal issues a new token id for the same subject.
      SamlToken renewed = tokens.renewToken(actAs, 300);
      assertNotEquals(actAs.getId(), renewed.getId());
      assertEquals(user.getSubject(), renewed.getSubject());
      // Delegated to the given principal: the subject stays the solution user, the audience is
      // only the given URN, and the chain starts with that principal in the system domain.
      SamlToken delegated = tokens.getDelegatedToken("vpxd-machine-0001", new String[] { "urn:vc" }, 600);
      assertEquals(SOLUTION, delegated.getSubject().toString());
      assertEquals(Set.of("urn:vc"), delegated.getAudience());
      assertEquals("vpxd-machine-0001@vsphere.local", delegated.getDelegationChain().get(0).toString());
      // Delegating a user token keeps the user as subject.
      assertEquals(user.getSubject(), tokens.getDelegatedToken("vpxd-machine-0001", user).getSubject());

      // Both contexts carry the token objects themselves, the solution one holding the cached
      // token.
      assertSame(tokens.getToken(), tokens.getSolutionSecurityContext().getProperty(SecurityContextFactory.SAML_TOKEN));
      assertSame(actAs, tokens.getUserSecurityContext(actAs).getProperty(SecurityContextFactory.SAML_TOKEN));
      SignInfo sign = tokens.getSignInfo();
      // Signing info pairs the solution user's private key with the cached token.
      assertSame(solution.getPrivateKey(), sign.getPrivateKey());
      assertSame(tokens.getToken(), sign.getSamlToken());

      LookupManager lookup = Example.bean(LookupManager.class);
      // The admin URL is the STS URL with its service path swapped for the admin SDK path, trusted
      // through the key store's trust store.
      SsoClient sso = new SsoClient(lookup.getSsoEndPoint(false).getUrl().toString().replace("sts/STSService", "sso-adminserver/sdk"),
            lookup.getSsoEndPoint(false).getUrl().toString(), Example.bean(VSphereKeyStore.class).getTrustStore());
      // After the solution login the admin client may query the system domain name.
      tokens.loginAsSolution(sso);
      assertEquals("vsphere.local", sso.createAdminClient().getDomainManagement().getSystemDomainName());
      ProviderClient query = new ProviderClientFactoryImpl().createClient(lookup.getInvSvcEndPoint(false).getUrl(), null);
      // The same login works for an inventory query client, which can then read the default tag
      // scope.
      tokens.loginAsSolution(query);
      assertEquals("urn:vmomi:InventoryServiceTag:default", query.getTagManager().queryDefaultScope());
   }

   @Test
   void refusedCertificatesAndTokensBecomeTokenProviderException() throws Exception {
      // A self-signed certificate the SSO server has never seen, wrapped in a solution user store
      // of its own.
      KeyPair keys = Certificates.newKeyPair();
      X509Certificate stranger = Certificates.selfSigned("vcde-stranger", keys, false, Duration.ofDays(1));
      SecurityTokenManagerImpl strangers = new SecurityTokenManagerImpl();
      // Autowired from the example context, then given the unknown solution user, so only the
      // certificate differs from the real manager.
      Example.context().getAutowireCapableBeanFactory().autowireBean(strangers);
      strangers.setSolutionUser(new SolutionUserStore() {
         public X509Certificate getCertificate() { return stranger; }
         public PrivateKey getPrivateKey() { return keys.getPrivate(); }
         public String getOwnerId() { return "vcde-stranger@vsphere.local"; }
         public String getVpxdSolutionUserName() { return null; }
      });
      assertThrows(TokenProviderException.class, strangers::getToken);

      SecurityTokenManager tokens = Example.bean(SecurityTokenManager.class);
      SamlToken expired = LookupTest.userToken(0);
      // Issued by the second server's SSO, so the local service rejects it for act-as and renewal.
      SamlToken foreign = Servers.find("https://vc2.example.local/sts/STSService/vsphere.local", SsoServer.class)
            .acquireTokenByPassword("Administrator@vsphere.local", "Admin!23", 600, null);
      assertThrows(TokenProviderException.class, () -> tokens.getActAsToken(expired));
      assertThrows(TokenProviderException.class, () -> tokens.getActAsToken(foreign));
      assertThrows(TokenProviderException.class, () -> tokens.renewToken(foreign, 600));
      assertThrows(TokenProviderException.class, () -> tokens.getDelegatedToken("vpxd-machine-0001", expired));

      // Registers the remote server's host under its GUID before a token is requested for that
      // server.
      Example.bean(CloudLookupManager.class).cacheCloudVcInfo(LookupTest.REMOTE_VC, "vc2.example.local", null);
      assertThrows(TokenProviderException.class,
            () -> Example.bean(CloudSecurityTokenManager.class).getToken(expired, expired, LookupTest.REMOTE_VC));
   }

   @Test
   void domainAliasesOfTheSsoAdminServiceWhateverTheirCase() throws Exception {
      DomainAliasMapping aliases = Example.bean(DomainAliasMapping.class);
      // Polls at most 100 times at 100 ms, about ten seconds, for the first background refresh.
      for (int i = 0; i < 100 && aliases.getDomainAlias("corp.example.com") == null; i++) {
         Thread.sleep(100); // first refresh at start, in the background
      }
      // Lookup ignores the case of the domain name; the empty alias differs from null, which marks
      // an unknown domain.
      assertEquals("CORP", aliases.getDomainAlias("Corp.Example.COM"));
      assertEquals("", aliases.getDomainAlias("LOCALOS"));
      assertEquals("vsphere.local", aliases.getDomainAlias("vSphere.local"));
      assertNull(aliases.getDomainAlias("other.example.com"));
      // The dummy mapping returns the name it is given, case unchanged.
      assertEquals("Corp.Example.COM", new DummyDomainAliasMapping().getDomainAlias("Corp.Example.COM"));
   }

   @Test
   void domainAliasesRefreshOnTheirScheduleAndKeepCapitalisedNames() throws Exception {
      // A fresh SSO server whose domain names mix case, to show stored aliases keep their
      // capitals.
      Path sso = Path.of("seed/sso").toAbsolutePath();
      SsoServer server = new SsoServer(OwnBeans.seed("domain.system=vSphere.Local\ndomain.localos=LocalOS\n"
            + "domain.external.Corp.Example.com=CORP\nsigning.key=" + sso.resolve("signing.key")
            + "\nsigning.certs=" + sso.resolve("signing-chain.pem")
            + "\nsolution.vcde-machine-0001=" + sso.resolve("vcde-machine-0001.crt") + "\n"));
      // Both paths reach the same server; the lookup service below points the identity service's
      // token and admin endpoints at them.
      Servers.register("https://sso.s14.test/sts", server);
      Servers.register("https://sso.s14.test/admin", server);
      Servers.register("https://lookup.s14.test/lookupservice/sdk", new LookupServiceServer(OwnBeans.seed(
            "service sso-1 com.vmware.cis cs.identity - -\nendpoint wsTrust com.vmware.cis.cs.identity.sso "
            + "https://sso.s14.test/sts\nendpoint vmomi com.vmware.cis.cs.identity.admin https://sso.s14.test/admin\n")));
      // These settings make the bean factory reach the lookup service registered above.
      DefaultListableBeanFactory beans = OwnBeans.withSettings("dev.env=true\nls.url=https://lookup.s14.test/lookupservice/sdk\n");
      // Records the task and its timing instead of scheduling it and returns no future, so a
      // refresh runs only when the test calls the task.
      class Schedule extends BackgroundExecutorServiceImpl {
         Runnable task;
         long delay;
         long minutes;

         Schedule() {
            super(1);
         }

         @Override
         public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            this.task = command;
            this.delay = initialDelay;
            // Stored in minutes, so a period given in any unit compares against 10.
            this.minutes = unit.toMinutes(period);
            return null;
         }
      }
      Schedule schedule = new Schedule();
      beans.registerSingleton("backgroundExecutorService", schedule);
      DefaultDomainAliasMapping aliases = OwnBeans.wire(beans, new DefaultDomainAliasMapping());
      aliases.init();
      // init asks for an immediate start and a ten-minute period but loads nothing itself, so the
      // alias is still null.
      assertEquals(0, schedule.delay);
      assertEquals(10, schedule.minutes);
      assertNull(aliases.getDomainAlias("vsphere.local"));
      schedule.task.run();
      // The alias keeps the capitalisation the server was seeded with.
      assertEquals("vSphere.Local", aliases.getDomainAlias("vsphere.local"));
      assertEquals("", aliases.getDomainAlias("LOCALOS"));
      assertEquals("CORP", aliases.getDomainAlias("corp.example.COM"));
      // Releases the single thread the executor was built with.
      schedule.shutdown();
   }
}
