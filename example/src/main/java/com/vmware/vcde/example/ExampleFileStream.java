/*
 * Serves one file on disk as a download source by reporting its name and length and opening a
 * fresh stream on it each time it is asked.
 */
package com.vmware.vcde.example;

import com.vmware.vcde.common.services.cm.servlet.SsoAuthenticatedFileStreamServlet.SourceFileStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The file the example's component-manager download servlet serves (bean "cmFileStreamServlet").
 */
public class ExampleFileStream implements SourceFileStream {

   private final File file;

   public ExampleFileStream(File file) {
      this.file = file;
   }

   @Override
   public String getName() {
      return file.getName();
   }

   @Override
   public long getContentLength() throws IOException {
      // A missing file or a directory becomes an IOException here, instead of whatever length
      // File.length reports for something that is not a file.
      if (!file.isFile()) {
         throw new IOException("No file " + file);
      }
      return file.length();
   }

   @Override
   public InputStream getInputStream() throws IOException {
      // Each call opens a new stream that the caller owns and must close.
      return new FileInputStream(file);
   }
}
