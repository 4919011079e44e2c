package com.vmware.vcde.common.services.cm.servlet;

import com.vmware.cis.services.common.sso.SsoOverRestVerifierUtil;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Serves one fixed file as a download, optionally requiring a verified SSO security header first.
 */
public class SsoAuthenticatedFileStreamServlet extends HttpServlet {

   /**
    * Class which wraps a source file stream and exposes methods for obtaining
    * its content and length.
    */
   public static interface SourceFileStream {
      /**
       * Retrieve the name of the file.
       *
       * @return The name of the file.
       */
      String getName ();

      /**
       * Obtain the length of the underlying file stream.
       *
       * @return The length of the file stream content.
       * @throws IOException If this method is unable to obtain the data length.
       */
      long getContentLength () throws IOException;

      /**
       * Obtains an InputStream by which the file content can be accessed.
       *
       * @return An open InputStream from which the file content can be read.
       * @throws IOException If this method is unable to obtain the file content.
       */
      InputStream getInputStream () throws IOException;
   }

   private static final long serialVersionUID = 1L;
   private static final Logger logger = LoggerHelper.getLogger(SsoAuthenticatedFileStreamServlet.class.getName());

   /**
    * Flag holding Single Sign On enabled status
    */
   private boolean _ssoEnabled = false;

   /**
    * StsTrustChain object used for SSO authentication. It is used in doGet
    * when verifying the security header.
    */
   private final StsTrustChain _stsTrustChain;

   private final String _contentType;
   private final SourceFileStream _sourceFileStream;

   /**
    * Default MIME type to return if one isn't specified in the constructor.
    */
   public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

   // Clock tolerance and max request age used for SSO verification
   private static final int CLOCK_TOLERANCE_SEC = 300;
   /**
    * 300 s lets client and server clocks differ by up to five minutes. 3600 s rejects requests
    * older than one hour.
    */
   private static final int MAX_REQUEST_AGE_SEC = 3600;

   /**
    * Creates a servlet that streams the given file.
    *
    * @param sourceFileStream
    *           Wrapper for the file stream to be served.
    * @param contentType
    *           The MIME type to return to the client or null to use
    *           application/octet-stream.
    * @param ssoEnabled
    *           whether SSO verification is enabled
    * @param stsTrustChain
    *           certificates for validation
    */
   public SsoAuthenticatedFileStreamServlet(SourceFileStream sourceFileStream, String contentType,
         boolean ssoEnabled, StsTrustChain stsTrustChain) {
      _sourceFileStream = sourceFileStream;
      // A null content type falls back to application/octet-stream.
      _contentType = (contentType == null) ? DEFAULT_CONTENT_TYPE : contentType;
      _ssoEnabled = ssoEnabled;
      _stsTrustChain = stsTrustChain;
   }

   @Override
   protected void doGet(HttpServletRequest httpServletRequest,
                        HttpServletResponse httpServletResponse) throws ServletException {
      try {
         if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                     "doGet: Entering (%s)",
                     httpServletRequest.getRequestURI()));
         }

         // With SSO disabled, the file is streamed without any check.
         if (_ssoEnabled) {
            try {
               // The whole request body is read into memory because the verification takes it as
               // its payload.
               byte[] payload = IOUtils.toByteArray(httpServletRequest.getInputStream());
               SsoOverRestVerifierUtil.verifySecurityHeader(httpServletRequest,
                                                            payload,
                                                            Arrays.asList(_stsTrustChain.getStsTrustChain()),
                                                            CLOCK_TOLERANCE_SEC,
                                                            MAX_REQUEST_AGE_SEC);
            } catch (SsoOverRestVerifierUtil.SsoAuthException e) {
               logger.error(e, "doGet: SSO verification failed for client " + getRemoteClientInfo(httpServletRequest));
               // The response carries only the 401 status and no file content.
               httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
               return;
            }
         }

         // setup the response
         httpServletResponse.setContentType(_contentType);
         httpServletResponse.setHeader("Content-Disposition",
                              "attachment; filename=\""
                            + _sourceFileStream.getName()
                            + "\"");
         // The declared length must equal the number of bytes written below, or clients receive a
         // mismatched response.
         httpServletResponse.setHeader("Content-Length",
                                       String.valueOf(_sourceFileStream.getContentLength()));
         ServletOutputStream sOut = httpServletResponse.getOutputStream();

         InputStream in = null;
         BufferedInputStream bis = null;
         BufferedOutputStream bos = null;
         try {
            in = _sourceFileStream.getInputStream();
            bis = new BufferedInputStream(in);
            bos = new BufferedOutputStream(sOut);
            // Copies in 16 KiB chunks, and read returns -1 at the end of the stream.
            byte[] buff = new byte[16384];
            int bytesRead = 0;
            // Simple read/write loop.
            while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
               bos.write(buff, 0, bytesRead);
            }
         } finally {
            // closeQuietly skips nulls and swallows close errors. Closing bos flushes the last
            // buffered bytes and closes the servlet output stream.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bos);
         }

         if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                     "doGet: Leaving (%s)", httpServletRequest.getRequestURI()));
         }
      } catch (Exception e) {
         logger.error(e, "doGet: Failed to stream data");
         // Once streaming has committed the response, this status can no longer reach the client.
         httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
   }

   private String getRemoteClientInfo (HttpServletRequest request) {
      // Used only for the log message. A proxy's X-Forwarded-For header is preferred over the
      // socket address.
      String info = request.getHeader("X-Forwarded-For");  //If request goes through a proxy
      if (info == null) {
         info = request.getRemoteAddr();
      }
      return info;
   }
}
