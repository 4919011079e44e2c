// Stand-in: vmomi client HTTP settings; holds what was set.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

public class HttpConfigurationImpl implements HttpConfiguration {
   private volatile KeyStore trustStore;
   private volatile ThumbprintVerifier thumbprintVerifier;
   private volatile int timeoutMs;
   private volatile int connectTimeoutMs;
   private volatile int maxConnections;

   @Override
   public KeyStore getTrustStore() {
      return trustStore;
   }

   @Override
   public void setTrustStore(KeyStore trustStore) {
      this.trustStore = trustStore;
   }

   @Override
   public ThumbprintVerifier getThumbprintVerifier() {
      return thumbprintVerifier;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      this.thumbprintVerifier = thumbprintVerifier;
   }

   @Override
   public int getTimeoutMs() {
      return timeoutMs;
   }

   @Override
   public void setTimeoutMs(int timeoutMs) {
      this.timeoutMs = timeoutMs;
   }

   @Override
   public int getConnectTimeoutMs() {
      return connectTimeoutMs;
   }

   @Override
   public void setConnectTimeoutMs(int connectTimeoutMs) {
      this.connectTimeoutMs = connectTimeoutMs;
   }

   @Override
   public int getMaxConnections() {
      return maxConnections;
   }

   @Override
   public void setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
   }

   @Override
   public String toString() {
      return "HttpConfiguration[trustStore=" + (trustStore != null) + ", thumbprintVerifier="
            + thumbprintVerifier + ", timeoutMs=" + timeoutMs + ", connectTimeoutMs="
            + connectTimeoutMs + ", maxConnections=" + maxConnections + "]";
   }
}
