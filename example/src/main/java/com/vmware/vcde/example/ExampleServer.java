/*
 * Boots the example application. The constructor does all the setup in order: it loads the
 * settings, sets system properties and installs the security provider, then builds a Jetty handler
 * tree with the Spring listener, servlets and filters. start and stop only drive Jetty. The Spring
 * context is created here, but the ContextLoaderListener refreshes it only when Jetty starts, so
 * getContext beans and loginAsInventoryService need start to have run first. main wires these
 * steps together and then blocks on the server.
 */
package com.vmware.vcde.example;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.security.Security;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;

import com.vmware.provider.VecsProvider;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.common.services.authentication.SessionManager;
import com.vmware.vcde.common.services.cm.servlet.DisabledServlet;
import com.vmware.vcde.common.services.cm.servlet.DispatcherServlet;
import com.vmware.vcde.common.services.cm.servlet.ResourceBundleServletFilter;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.ispublishing.provider.ComponentConfig;
import com.vmware.vim.sso.client.SamlToken;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.HttpRequestHandlerServlet;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.XmlWebApplicationContext;

import standin.Servers;
import standin.sso.Certificates;
import standin.sso.SsoServer;
import standin.sso.TokenRequest;

/**
 * The caller's part of the libraries: reads the settings file, starts Jetty on loopback and loads
 * the root Spring context (example-context.xml) that imports the modules' contexts.
 *
 * Settings: "httpServerEndpoint.port" is the HTTP port (0 takes a free one); every key
 * "system.NAME" becomes the system property NAME, a relative path in it taken from the settings
 * file's folder (this is how the stand-ins find their seed data). The system certificate store's
 * key-store provider (type VKS2) is installed as the platform's JVM would have it.
 */
public class ExampleServer {

   private final Server server;
   /**
    * This context is configured here and handed to the listener, and it holds no beans until the
    * server starts.
    */
   private final XmlWebApplicationContext context = new XmlWebApplicationContext();

   public ExampleServer(String settingsPath) throws IOException {
      File settingsFile = new File(settingsPath).getAbsoluteFile();
      Properties settings = new Properties();
      try (Reader reader = new FileReader(settingsFile)) {
         settings.load(reader);
      }
      // It is set before any bean is created, so whatever reads vcde.config.file sees the absolute
      // path.
      System.setProperty("vcde.config.file", settingsFile.getPath());
      for (String key : settings.stringPropertyNames()) {
         if (key.startsWith("system.")) {
            String value = settings.getProperty(key).trim();
            File file = new File(value);
            // A relative value is resolved against the settings folder only when that file exists
            // there; other values such as names or numbers pass through unchanged. For example,
            // system.standin.seed.dir=seed beside /opt/ex/settings.properties becomes /opt/ex/seed
            // if that folder exists.
            if (!file.isAbsolute() && new File(settingsFile.getParentFile(), value).exists()) {
               value = new File(settingsFile.getParentFile(), value).getPath();
            }
            // The "system." prefix is stripped, so system.foo=bar sets the property foo.
            System.setProperty(key.substring("system.".length()), value);
         }
      }

      // The provider is checked by name, so building a second ExampleServer in the same JVM skips
      // adding it again.
      if (Security.getProvider("VECS") == null) {
         Security.addProvider(new VecsProvider());
      }

      server = new Server();
      ServerConnector connector = new ServerConnector(server);
      // Binding to loopback only means the endpoints are reachable from this machine alone.
      connector.setHost("127.0.0.1");
      // Port 0 lets the operating system choose a free port; getPort reads the real one after
      // start.
      connector.setPort(Integer.parseInt(settings.getProperty("httpServerEndpoint.port", "0").trim()));
      server.addConnector(connector);

      // The SESSIONS option gives the handler HTTP session support.
      ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
      handler.setContextPath("/");
      context.setConfigLocation("classpath:example-context.xml");
      // The listener refreshes the context when the handler starts and closes it when the handler
      // stops, so the beans live as long as the running server.
      handler.addEventListener(new ContextLoaderListener(context));
      // Component-manager servlets: the SSO-checked download of the bean "cmFileStreamServlet"
      // behind a limit of concurrent downloads ("cm.bundle.limit"), and a disabled endpoint.
      handler.addServlet(DispatcherServlet.class, "/cm/resource-bundle")
            .setInitParameter("servletBean", "cmFileStreamServlet");
      // The filter is mapped to the download servlet's own path and runs only on direct requests
      // (REQUEST), not on forwards or includes.
      handler.addFilter(ResourceBundleServletFilter.class, "/cm/resource-bundle",
            EnumSet.of(DispatcherType.REQUEST))
            .setInitParameter("limit", settings.getProperty("cm.bundle.limit", "2").trim());
      handler.addServlet(DisabledServlet.class, "/cm/disabled");
      // The pull provider: the Atom feed and the object content (asynchronous), each servlet named
      // after its request-handler bean, both behind the bean "authenticationFilter".
      handler.addServlet(new ServletHolder("atomHttpRequestHandler", HttpRequestHandlerServlet.class),
            "/pullprovider/atom");
      // HttpRequestHandlerServlet looks up the Spring bean named like its servlet, so each
      // holder's name must match a handler bean id.
      ServletHolder n2r = new ServletHolder("n2rHttpRequestHandler", HttpRequestHandlerServlet.class);
      // Async support must be enabled on the servlet and on every filter in its chain, which is
      // why the authentication holder enables it too.
      n2r.setAsyncSupported(true);
      handler.addServlet(n2r, "/pullprovider/atom/n2r");
      // DelegatingFilterProxy hands each request to the Spring bean authenticationFilter, which it
      // finds in the root web application context.
      FilterHolder authentication = new FilterHolder(new DelegatingFilterProxy("authenticationFilter"));
      authentication.setAsyncSupported(true);
      handler.addFilter(authentication, "/pullprovider/atom/*", EnumSet.of(DispatcherType.REQUEST));
      server.setHandler(handler);
   }

   public void start() throws Exception {
      server.start();
   }

   public void stop() throws Exception {
      server.stop();
   }

   /** @return the port Jetty listens on */
   public int getPort() {
      // The value is only meaningful after start, because with port 0 the real port is picked when
      // the connector binds.
      return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
   }

   public XmlWebApplicationContext getContext() {
      return context;
   }

   /**
    * The inventory service's part, and no more: its owner (the owner of its lookup registration, a
    * solution user whose key and certificate are in the stand-ins' seed folder, sso/NAME.key and
    * sso/NAME.crt) gets a token from the token service and logs in through the session manager.
    *
    * @return the cookie "session_token_SERVICE=SESSION" a reader of the pull provider's feed sends
    */
   public String loginAsInventoryService() throws Exception {
      // This needs a started server, because the beans come from the context that the listener
      // refreshed.
      LookupManager lookup = context.getBean(LookupManager.class);
      String owner = lookup.getInvSvcServiceInfo(true).getOwnerId();
      Path sso = Path.of(System.getProperty("standin.seed.dir"), "sso");
      // The owner id has the form NAME@DOMAIN, and the part before '@' names the .crt and .key
      // files; an owner id without '@' makes substring throw.
      String name = owner.substring(0, owner.indexOf('@'));
      // The token service is found by the SSO endpoint URL that lookup reports. The request is a
      // by-certificate token request for the owner's first certificate, signed with the owner's
      // private key.
      SamlToken token = Servers.find(lookup.getSsoEndPoint(false).getUrl().toString(), SsoServer.class)
            .handle(new TokenRequest(TokenRequest.Operation.BY_CERTIFICATE,
                  Certificates.readCertificates(sso.resolve(name + ".crt")).get(0), null, null, null,
                  true, true, 86400, null).sign(Certificates.readPrivateKey(sso.resolve(name + ".key"))));
      // SessionManager.create takes the SAML token wrapped in a security context inside an
      // invocation context, and the chars it returns are the session value.
      char[] session = context.getBean(SessionManager.class).create(new InvocationContext(
            new ExecutionContext(null, SecurityContextFactory.createSamlSecurityContext(token, null))));
      // For example, the cookie name session_token_SERVICE with session abc gives
      // session_token_SERVICE=abc.
      return context.getBean(ComponentConfig.class).getSessionCookieName() + "=" + new String(session);
   }

   public static void main(String[] args) throws Exception {
      // Exit code 2 marks a usage error, before any server is built.
      if (args.length != 1) {
         System.err.println("usage: ExampleServer <settings.properties>");
         System.exit(2);
      }
      ExampleServer example = new ExampleServer(args[0]);
      example.start();
      System.out.println("Example listening on http://127.0.0.1:" + example.getPort() + "/");
      System.out.println("Cookie of the inventory service's session (send it to /pullprovider/atom): "
            + example.loginAsInventoryService());
      // join blocks the main thread until Jetty stops, which keeps the process alive.
      example.server.join();
   }
}
