/*
 * Forwards every request to a servlet bean found in the Spring web application context under the
 * name given by the "servletBean" init parameter. init must run before service: it looks up the
 * delegate, initializes it with the same config, and stores it for later requests.
 */
package com.vmware.vcde.common.services.cm.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DispatcherServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   private static final String INIT_PARAMETER_SERVLET = "servletBean";

   private Servlet servlet;

   @Override
   public void init(ServletConfig servletConfig) throws ServletException {
      super.init(servletConfig);

      // A missing parameter fails initialization outright, not at first request.
      String servletBeanName = servletConfig.getInitParameter(INIT_PARAMETER_SERVLET);
      if (servletBeanName == null) {
         throw new ServletException("Unable to find init parameter '" + INIT_PARAMETER_SERVLET + "'");
      }

      // Spring returns null here when no root web application context is registered, so that
      // context must exist before this servlet initializes.
      WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
      // A bean that is not a Servlet fails here with a ClassCastException.
      this.servlet = (Servlet) context.getBean(servletBeanName);

      // Runs only when assertions are enabled, so the type check costs nothing in normal runs.
      assert assertServletType() : "servlet type is not set correctly";

      // The delegate gets the dispatcher's own config, so its init parameters are the ones
      // declared for the dispatcher.
      this.servlet.init(servletConfig);
   }

   @Override
   public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

      // Overriding the HTTP service method sends every HTTP method straight to the delegate,
      // skipping HttpServlet's doGet/doPost dispatch.
      this.servlet.service(request, response);
   }

   /**
    * Asserts that servlet is instanceof HttpServlet for all profiles other than cloud.
    *
    * @return true if servlet is instanceof HttpServlet for all profiles, other than
    * cloud.
    */
   private boolean assertServletType() {
      WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
      boolean enterprise = true;
      for (String activeProfile : context.getEnvironment().getActiveProfiles()) {
         // Substring match: any profile name containing "cloud", such as "cloud-test", counts as
         // cloud.
         if (activeProfile.contains("cloud")) {
            enterprise = false;
            break;
         }
      }
      if (enterprise) {
         // For Enterprise profiles assert servlet type
         return this.servlet instanceof HttpServlet;
      } else {
         // Cloud profiles accept any Servlet, including ones like DisabledServlet that do not
         // extend HttpServlet.
         return true;
      }
   }
}
