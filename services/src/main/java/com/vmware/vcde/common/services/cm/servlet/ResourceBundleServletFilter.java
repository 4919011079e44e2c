package com.vmware.vcde.common.services.cm.servlet;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter is used to limit maximum number of concurrent connections
 * for the servlet, which gives the resource bundles.
 */
public class ResourceBundleServletFilter implements Filter {

   private static final Logger logger = LoggerHelper.getLogger(ResourceBundleServletFilter.class.getName());

   /**
    * Servlet filter configuration parameter, which defines maximum number
    * of concurrent connections to CM servlets, which gives the resource bundles.
    */
   public static final String LIMIT_PARAM = "limit";

   /**
    * HTTP response code used to notify that too many connections have been created.
    */
   public static final int HTTP_TOO_MANY_REQUESTS = 429;

   /**
    * Counts the requests currently inside doFilter, including the ones being rejected.
    */
   private AtomicInteger count = new AtomicInteger(0);

   private int limit;

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
      // A missing or non-numeric "limit" parameter makes parseInt throw, and init fails.
      this.limit = Integer.parseInt(filterConfig.getInitParameter(LIMIT_PARAM));

      logger.debug("Init the resource bundle servlet filter with connections limit equal to {0}",
              this.limit);
   }

   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
         throws IOException, ServletException {

      try {
         // The count is incremented before the check and decremented in finally, so every request
         // releases its slot even when the chain throws.
         int current = count.incrementAndGet();

         logger.trace(
                 "Check that the resource bundle servlet number of connections {0} does not exceed the limit {1}",
                 current, this.limit);

         // With a limit of 5, the fifth concurrent request passes and the sixth gets 429.
         if (current <= this.limit) {
            filterChain.doFilter(servletRequest, servletResponse);
         } else {
            String msg = "The request has been rejected, only " + this.limit + " concurrent connections are allowed";
            logger.debug(msg, this.limit);
            ((HttpServletResponse) servletResponse).sendError(HTTP_TOO_MANY_REQUESTS, msg);
         }
      } finally {
         count.decrementAndGet();
      }
   }

   @Override
   public void destroy() {
      logger.trace("The resource bundle servlet has been destroyed");
   }
}
