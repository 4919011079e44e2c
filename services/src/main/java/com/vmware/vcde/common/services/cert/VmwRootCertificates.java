/*
 * Builds a list of X.509 certificates from two sources: a PEM bundle held as a string constant,
 * parsed first, then every certificate in the trust store of the Spring bean named
 * vsphereKeyStore. The same PEM text is also exposed unchanged as a string. Reading the trust
 * store needs a current Spring web application context. When there is no context or the store
 * cannot be read, the list keeps the built-in certificates and a log entry records why.
 */
package com.vmware.vcde.common.services.cert;

import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class VmwRootCertificates {

   /**
    * Shared by both lookup paths to report why the trust store part was skipped; the skipped cases
    * are logged and not thrown to the caller.
    */
   private static final Logger _logger = LoggerHelper.getLogger(VmwRootCertificates.class);
   
   /**
    * Returns the raw PEM bundle: two BEGIN/END CERTIFICATE blocks joined by newlines, with no
    * trailing newline after the last block.
    */
   public static String getCertificatesString() {
      return VMwareCertificates;
   }   
      
   /**
    * Returns the default VMware root certificates plus all certificates stored in vecs.
    * All certificates added to vsphere keystore should be considered to be trusted root 
    * certificates
    * 
    */
   public static List<X509Certificate> getCertificates(){
      // A new list is built on each call, so callers may change it freely; duplicates between the
      // two sources are not removed.
      List<X509Certificate> certs = new ArrayList<X509Certificate>();
      
      // default client certificates
      certs.addAll(getDefaultCertificates());

      // add other trusted certificates from vecs
      
      WebApplicationContext ctx = ContextLoader.getCurrentWebApplicationContext();
      // ContextLoader returns null when no web application context is bound, for example in code
      // that runs outside the servlet container.
      if (ctx != null){
         try {
            // A missing bean or a bean of another type throws here, and the broad catch below
            // turns that into a logged error.
            VSphereKeyStore vsphereKeyStore = (VSphereKeyStore) ctx.getBean("vsphereKeyStore");
            if (vsphereKeyStore != null) {
               KeyStore ks = vsphereKeyStore.getTrustStore();
               // Certificates are appended in the store's alias enumeration order, after the
               // built-in ones.
               for( Enumeration<String> aliases=ks.aliases();aliases.hasMoreElements();){
                  String alias = aliases.nextElement();
                  // A failure partway through the loop leaves the certificates already added in
                  // the list; for example, with three aliases and a failure on the second, the
                  // result holds the defaults plus the first one.
                  X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                  certs.add(cert);
               }
            } else {
               _logger.warn("Can't retrieve vsphereKeyStore bean!");
            }
         } catch (Exception e) {
            // Catches any exception, not only the store load state, so the log text may not match
            // the real cause.
            _logger.error("Vecs trusted key store has not been loaded yet!");
         }
      } else {
         _logger.warn("Can't load web application context!");
      }
      
      // The list always starts with the built-in certificates, whichever branch above ran.
      return certs;
   }

   private static List<X509Certificate> getDefaultCertificates(){
      // The constant is read through a BufferedReader so that CertUtils can consume the PEM blocks
      // one after another.
      final BufferedReader reader = new BufferedReader(new StringReader(VMwareCertificates));
      List<X509Certificate> certs = null;
      try {
         // With the two embedded blocks, the result is expected to hold two certificates, in the
         // same order as in the text.
         certs = CertUtils.parseCertPath(reader);
      } catch (IOException e) {
         // The assert fires only when assertions are enabled; otherwise the exception is swallowed
         // and null is returned.
         assert false : "Unexpected error reading VMware certificate";
      }
      return certs;
   
   }
   
   // PEM format text containing x509 certificates
   // new line separated list of certificates
   
   final static String VMwareCertificates = ""+
         "-----BEGIN CERTIFICATE-----\n" +
         "MIIDyzCCArOgAwIBAgIJAKH7xLtwMqSZMA0GCSqGSIb3DQEBBQUAME0xCzAJBgNV\n" +
         "BAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRIwEAYDVQQHEwlQYWxvIEFsdG8x\n" +
         "FTATBgNVBAoTDFZNd2FyZSwgSW5jLjAeFw0xMDAyMjYyMjE3NDFaFw0yNjAxMDMy\n" +
         "MjE3NDFaME0xCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRIwEAYD\n" +
         "VQQHEwlQYWxvIEFsdG8xFTATBgNVBAoTDFZNd2FyZSwgSW5jLjCCASAwDQYJKoZI\n" +
         "hvcNAQEBBQADggENADCCAQgCggEBALU9NUtC39fqG7yo2XAswUmtli9uA+31uAMw\n" +
         "9FFHAEv/it8pzBQZ/4r+2bN+GnXOWhuDd1K4ApKMRvoO4LwQfZxrkx4pXrsu0gdb\n" +
         "4OunHw0D8MrdzSoob8Js/uq+IJ+8Bhsc6b7RzTUt9HeDWzHasAJVgMsjehGt23ay\n" +
         "9FKOT6dVD6D/Xi3qJnB/4t/XNS6L63dC3ea4guzKDyLaXIP5bf/m56jvVImFjhhT\n" +
         "W2ASbnEUlZIVrEuyVcdG7e3FvZufE553JmHL0YG/0m5bIHXKRzBRx0D3HHOAzOKw\n" +
         "kkOnxJHSTN4Hz8hSYCWvzUAjSYL3Q8qiTd7GHJ2ynsRnu3KlzKUCAQOjga8wgaww\n" +
         "HQYDVR0OBBYEFHg8KQJdm8NPQDmYP41uEgKG+VNwMH0GA1UdIwR2MHSAFHg8KQJd\n" +
         "m8NPQDmYP41uEgKG+VNwoVGkTzBNMQswCQYDVQQGEwJVUzETMBEGA1UECBMKQ2Fs\n" +
         "aWZvcm5pYTESMBAGA1UEBxMJUGFsbyBBbHRvMRUwEwYDVQQKEwxWTXdhcmUsIElu\n" +
         "Yy6CCQCh+8S7cDKkmTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCP\n" +
         "nVEBVF2jYEsgaTJ1v17HNTVTD5pBPfbQk/2vYVZEWL20PtJuLeSWwoo5+TnCSp69\n" +
         "i9n1Hpm9JWHjyb1Lba8Xx7VC4FferIyxt0ivRm9l9ouo/pQAR8xyqjTg1qfr5V8S\n" +
         "fZElKbjpzSMPrxLwF77h+YB+YjqWAJpVV+fAkAvK7K9vMiFgW60teZBxVW/XlmG0\n" +
         "IJaSUWSI3/A+bA6fuIy8PMmpQMtm0droHrCnViAVRhMMgEC/doMH1GqUSmoiyQ1G\n" +
         "PifLAp5wV5/HV+S9AGrb8HGdWIvW+kBgmCl0wSf2JFYm1bpq30CVE4EC0MAY1mJG\n" +
         "vSqQGIbCybw5KTCXRQ8d\n" +
         "-----END CERTIFICATE-----\n" +
         "-----BEGIN CERTIFICATE-----\n" +
			"MIIDyzCCArOgAwIBAgIJAOnZ/2nm8+fkMA0GCSqGSIb3DQEBCwUAME0xCzAJBgNV\n" +
			"BAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRIwEAYDVQQHEwlQYWxvIEFsdG8x\n" +
			"FTATBgNVBAoTDFZNd2FyZSwgSW5jLjAeFw0wODEwMTYxNzE2MDVaFw0xOTEyMzEx\n" +
			"NzE2MDVaME0xCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRIwEAYD\n" +
			"VQQHEwlQYWxvIEFsdG8xFTATBgNVBAoTDFZNd2FyZSwgSW5jLjCCASAwDQYJKoZI\n" +
			"hvcNAQEBBQADggENADCCAQgCggEBAMVlp0XPZ3/zFS55Dn9Tu8x2J5a3avoIk7Ks\n" +
			"hHRZ3D8XV23lBU3+5bm8HQ+rgIELpL/8ZMj+VEZLXZP/7zCIvzxsJQrvEm9Gttwu\n" +
			"5qPacfCA5aMhIvpINYtfZinPuRtzoor+KVLNpeHU1/bwtheEGUOPjJY69E1nS0i0\n" +
			"MROcxkyP5INEolAKpHWzn8mwuQyf67zHx4s0LZol6YGYojzaKqWP0X/25REUPwaJ\n" +
			"FB8EihztBX89uefdEYQFsDuQuJ/UGAUMXlRRtN5Opa0E9DuLC4VGiF2hlBKG1PFT\n" +
			"HKvJ5N+iba/gnJU8dcYhGHn2LLD2utyos124tHpAf+bEArBaE38CAQOjga8wgaww\n" +
			"HQYDVR0OBBYEFErYugRyBz0oEncG3cbMuQUEQbvHMH0GA1UdIwR2MHSAFErYugRy\n" +
			"Bz0oEncG3cbMuQUEQbvHoVGkTzBNMQswCQYDVQQGEwJVUzETMBEGA1UECBMKQ2Fs\n" +
			"aWZvcm5pYTESMBAGA1UEBxMJUGFsbyBBbHRvMRUwEwYDVQQKEwxWTXdhcmUsIElu\n" +
			"Yy6CCQDp2f9p5vPn5DAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBw\n" +
			"77QuxMSuZtgYICccDI0NT56Ts+f05ZVvbAlFeRYnIMOdlD+w28Dnt0WSp0tJp0OL\n" +
			"lAtZx94YZTGEdVPANbwWCyuTm9X7UlKgWQg8N6T1AVH4P71iezUl7Ma7tSGdohdd\n" +
			"gIoN/BtMh1ODY7QL1UmTDWn2cjPs2u7IOY2sj2q+gDO44WjjRApmA3VFysoq4BDu\n" +
			"UgZFMsobZ7fQJLybvqKRWQwKfjQqJk+lgBW500cjzQvDS8mU+EPRb4dIObre7xaC\n" +
			"E8tNCj8FwaG+ZH+yVNRzln2FpnrF7tNRTE48d7zfQBtJYmBw+AgL3TIo69FbVwgu\n" +
			"AKjAWyE1cSg2QzqX6Wyj\n" +
			"-----END CERTIFICATE-----";
}
