/*
 * Compresses one file into a gzip file by copying it in 1 KiB chunks through a GZIPOutputStream,
 * creating or overwriting the target.
 */
package com.vmware.ph.common.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
   public static void gzipFile(File uncompressedFile, File gzippedFile) throws IOException {
      byte[] buffer = new byte[1024];
      // Both streams close on exit, even on failure, and closing the gzip stream writes its
      // trailer, so the output is complete only once this block ends.
      try (InputStream uncompressedStream = new FileInputStream(uncompressedFile);
           OutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(gzippedFile))) {
         int bytesReadCount;
         while ((bytesReadCount = uncompressedStream.read(buffer)) != -1) {
            gzipOutputStream.write(buffer, 0, bytesReadCount);
         }
      }
   }
}
