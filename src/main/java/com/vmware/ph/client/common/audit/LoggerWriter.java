/*
 * Adapts character output to java.util.logging. Writes collect in a fixed 1024-char buffer, and
 * every flush turns the buffered text into one INFO record published to a rotating FileHandler,
 * whose formatter emits the text plus a newline. Write, flush and close all synchronize on the
 * Writer's lock, and once closed every further write or flush throws.
 */
package com.vmware.ph.client.common.audit;

import com.vmware.ph.common.audit.AuditFileConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LoggerWriter extends Writer {

   static final int BUFFER_SIZE = 1024;
   
   /**
    * This formatter does not modify the original message: it just takes the
    * message of the record and appends a line separator to it.
    */
   private static final Formatter AUDIT_FORMATTER = new Formatter() {
      @Override
      public String format(LogRecord record) {
         return record.getMessage() + "\n";
      }
   };
   
   private char[] buffer = new char[BUFFER_SIZE];

   private int counter = 0;
   
   /**
    * Creates the FileHandler instances used by this writer.
    */
   private static FileHandlerFactory FILE_HANDLER_FACTORY =
         new FileHandlerFactory();
   
   private FileHandler fileHandler;
   
   private boolean isClosed = false;
   
   public LoggerWriter(AuditFileConfig config)
         throws SecurityException, IOException {
      fileHandler = FILE_HANDLER_FACTORY.createFileHandler(config);
   }

   @Override
   public void write(char[] cbuf, int off, int len) throws IOException {
      
      synchronized (lock) {
         if (isClosed) {
            throw new IOException("Writing to closed stream.");
         }
         // Example: with counter 1000 and len 100, 24 chars fill the buffer and flush publishes
         // those 1024 chars; the remaining 76 then start a new buffer at counter 76. off and len
         // are advanced before counter is reset, since both use the old free space.
         while (len > BUFFER_SIZE - counter) {
            
            // copy part of the input char[] array into the buffer char[] array
            System.arraycopy(cbuf, off, buffer, counter, BUFFER_SIZE - counter);
            
            off += BUFFER_SIZE - counter;
            len -= BUFFER_SIZE - counter;
            counter = BUFFER_SIZE;
            
            flush();
         }

         System.arraycopy(cbuf, off, buffer, counter, len);
         counter = counter + len;
      }
   }

   @Override
   public void flush() throws IOException {
      
      synchronized (lock) {
         if (isClosed) {
            throw new IOException("Flushing closed stream.");
         }
         
         // Each flush becomes one record, so text longer than the buffer is split across several
         // lines in the file.
         final LogRecord record = new LogRecord(Level.INFO, new String(buffer, 0, counter));
         fileHandler.publish(record);
         buffer = new char[BUFFER_SIZE];
         counter = 0;   
      }
   }

   @Override
   public void close() throws IOException {
      synchronized (lock) {
         // Calling close a second time throws, because flush checks isClosed first.
         flush();
         fileHandler.close();
         isClosed = true;
      }
      
   }
   
   static class FileHandlerFactory {
      public FileHandler createFileHandler(AuditFileConfig config) throws SecurityException, IOException {
         // The %g pattern suffixes rotated files with their generation number, and size and count
         // come from the config. Passing true makes the handler append to an existing file.
         FileHandler handler = new FileHandler(config.getFilePath() + ".%g",
               config.getMaxFileSizeBytes(),
               config.getMaxHistory(),
               true);
         handler.setFormatter(AUDIT_FORMATTER);
         return handler;
      }
   }
}
