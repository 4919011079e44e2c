/*
 * A servlet whose lifecycle methods do nothing and whose service method returns without touching
 * the request or response. It can stand in as a delegate where nothing should be served.
 */
package com.vmware.vcde.common.services.cm.servlet;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class DisabledServlet implements Servlet, Serializable {

   private static final long serialVersionUID = 1L;

   @Override
   public void init(ServletConfig config) throws ServletException {
   }

   @Override
   public ServletConfig getServletConfig() {
      // init does not keep the config, so asking for it fails with a RuntimeException.
      throw new RuntimeException("not implemented");
   }

   @Override
   public void service(ServletRequest req, ServletResponse res)
         throws ServletException, IOException {
   }

   @Override
   public String getServletInfo() {
      return "DisabledServlet";
   }

   @Override
   public void destroy() {
   }
}
