/*
 * Drives the component-manager endpoints over HTTP against the running example. Downloads need a
 * header signed with the holder's private key and carrying a token from the example's own SSO. The
 * trust chain must be fetched before any such check can pass, so it is awaited once before all
 * tests. The last test fills the download limit with raw sockets that hold their slots, then waits
 * for a further request to get 429.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.sso.client.SamlToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.sso.Certificates;
import standin.sso.SignedRequestHeader;
import standin.sso.SsoServer;

/** The component-manager servlets as the example maps them (/cm/resource-bundle, /cm/disabled). */
class CmServletsTest {

   private static final String BUNDLE = "/cm/resource-bundle";
   /**
    * The certificate the tokens are issued for, with its private key signing each request.
    */
   private static X509Certificate holder;
   private static PrivateKey holderKey;

   @BeforeAll
   static void trustChainFetched() throws Exception {
      StsTrustChain trustChain = Example.bean(StsTrustChain.class);
      // It waits up to 100 times at 100 ms, about ten seconds, without asserting, so a missing
      // chain shows up later as failed requests.
      for (int i = 0; i < 100 && trustChain.getStsTrustChain() == null; i++) {
         Thread.sleep(100); // fetched in the background at start
      }
      // The paths are relative, so the tests run from the example module's folder.
      holder = Certificates.readCertificates(Path.of("seed/sso/vcde-machine-0001.crt")).get(0);
      holderKey = Certificates.readPrivateKey(Path.of("seed/sso/vcde-machine-0001.key"));
   }

   private static SamlToken token(String host) throws Exception {
      // The host picks the SSO instance; tokens from vc2.example.local must be refused by this
      // server.
      return Servers.find("https://" + host + "/sts/STSService/vsphere.local", SsoServer.class)
            .acquireTokenByPassword("Administrator@vsphere.local", "Admin!23", 600, holder);
   }

   private static HttpURLConnection get(String path, String authorization) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(Example.url(path)).openConnection();
      if (authorization != null) {
         connection.setRequestProperty(SignedRequestHeader.HEADER, authorization);
      }
      return connection;
   }

   @Test
   void downloadsTheFileForAnSsoSignedRequest() throws Exception {
      HttpURLConnection connection = get(BUNDLE,
            SignedRequestHeader.create("GET", BUNDLE, null, token("vc.example.local"), holderKey));
      // The served file is resource-bundle.properties in the working folder, and the response must
      // match it byte for byte.
      byte[] file = Files.readAllBytes(Path.of("resource-bundle.properties"));
      assertEquals(200, connection.getResponseCode());
      assertEquals("attachment; filename=\"resource-bundle.properties\"",
            connection.getHeaderField("Content-Disposition"));
      assertEquals(file.length, connection.getContentLengthLong());
      assertArrayEquals(file, connection.getInputStream().readAllBytes());
   }

   @Test
   void refusesRequestsWithoutAValidSignedHeader() throws Exception {
      SamlToken token = token("vc.example.local");
      String valid = SignedRequestHeader.create("GET", BUNDLE, null, token, holderKey);
      // Pulls the Base64 value of the signature attribute out of the header.
      String signature = valid.replaceAll(".*signature=\"([^\"]*)\".*", "$1");
      byte[] tampered = Base64.getDecoder().decode(signature);
      // Flipping one bit in the middle keeps the header well formed while making the signature
      // invalid.
      tampered[tampered.length / 2] ^= 1;
      // A request time 4260 seconds before now, old enough that the server must refuse it.
      long tooOld = System.currentTimeMillis() - (3600 + 300 + 60) * 1000L;
      // Four refusals: no header, a tampered signature, a token from another SSO and a stale
      // timestamp. Each header is also the failure message.
      for (String header : new String[] { null,
            valid.replace(signature, Base64.getEncoder().encodeToString(tampered)),
            SignedRequestHeader.create("GET", BUNDLE, null, token("vc2.example.local"), holderKey),
            SignedRequestHeader.create("GET", BUNDLE, null, token, holderKey, tooOld) }) {
         HttpURLConnection connection = get(BUNDLE, header);
         assertEquals(401, connection.getResponseCode(), String.valueOf(header));
         // A missing Content-Disposition header shows that no file download was started.
         assertEquals(null, connection.getHeaderField("Content-Disposition"));
      }
   }

   @Test
   void disabledServletAnswersAnEmptyResponse() throws Exception {
      HttpURLConnection connection = get("/cm/disabled", null);
      assertEquals(200, connection.getResponseCode());
      // The disabled endpoint answers 200 with an empty body.
      assertEquals(0, connection.getInputStream().readAllBytes().length);
   }

   @Test
   void limitsConcurrentDownloadsWith429() throws Exception {
      // Reads the same limit that the filter got from cm.bundle.limit.
      int limit = Example.bean(ConfigurationService.class).getInt("cm.bundle.limit");
      // Downloads that hold their slot: the servlet waits for the rest of the announced body.
      List<Socket> held = new ArrayList<>();
      for (int i = 0; i < limit; i++) {
         Socket socket = new Socket("127.0.0.1", Example.server().getPort());
         // The request announces two body bytes but sends one, so the server keeps waiting for the
         // last byte.
         socket.getOutputStream().write(("GET " + BUNDLE + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
               + "Content-Length: 2\r\nConnection: close\r\n\r\nx").getBytes(StandardCharsets.US_ASCII));
         held.add(socket);
      }
      int status = 0;
      // It polls until a request is refused, up to 200 tries 100 ms apart, since the held requests
      // may reach the filter only after a delay.
      for (int i = 0; i < 200 && status != 429; i++) {
         status = get(BUNDLE, null).getResponseCode();
         Thread.sleep(status == 429 ? 0 : 100);
      }
      assertEquals(429, status);
      // The held downloads passed the filter (their unsigned requests get 401), and free their slots.
      for (Socket socket : held) {
         // Sending the missing byte completes each held request, and its status line is then read
         // back.
         socket.getOutputStream().write('x');
         String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(),
               StandardCharsets.US_ASCII)).readLine();
         assertTrue(statusLine.startsWith("HTTP/1.1 401"), statusLine);
         socket.close();
      }
      // With the slots freed, an unsigned request passes the filter again and gets 401 rather than
      // 429.
      assertEquals(401, get(BUNDLE, null).getResponseCode());
   }
}
