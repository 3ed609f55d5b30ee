/*
 * Checks RotatingFileBuffer on a temporary folder with a 4-byte file limit, at most 3 files and
 * the header "H". consume reads the handed-out gzip stream, checks its length and returns the
 * unzipped text of all handed-out files. The tests trace when a file counts as full, when the
 * oldest file is dropped, when the buffer reports itself ready, and how releaseData(true) and
 * releaseData(false) decide what is handed out next.
 */
package com.vmware.ph.client.api.impl.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatingFileBufferTest {

   @TempDir
   File folder;

   /**
    * Files of 4 bytes at most before they count as full, 3 files at most, each starting with "H".
    */
   private RotatingFileBuffer newBuffer() {
      // The arguments are the folder, the header supplier, the byte limit of a file and the number
      // of files.
      return new RotatingFileBuffer(folder, () -> "H".getBytes(StandardCharsets.UTF_8), 4, 3);
   }

   private static void write(Buffer buffer, String record) throws IOException {
      byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
      buffer.writeData(bytes, 0, bytes.length);
   }

   private static String consume(Buffer buffer) throws IOException {
      Buffer.BufferedData data = buffer.getBufferedData();
      byte[] gzipped;
      try (InputStream in = data.getInputStream()) {
         gzipped = IOUtils.toByteArray(in);
      }
      // The length reported by the data must equal the number of gzipped bytes actually read.
      assertEquals(data.getLength(), gzipped.length);
      try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(gzipped))) {
         return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
      }
   }

   @Test
   void fullFilesAreFollowedByNewOnesEachStartingWithTheHeader() throws Exception {
      RotatingFileBuffer buffer = newBuffer();
      assertNull(buffer.getBufferedData());
      write(buffer, "a");
      write(buffer, "b");
      write(buffer, "ccc");
      write(buffer, "d");
      assertEquals(2, folder.listFiles().length);
      // Records are not split: "Hab" is 3 bytes, so "ccc" still goes into that file, making 6
      // bytes. That file is then full, and "d" opens a new file with its own header.
      assertEquals("HabcccHd", consume(buffer));
   }

   @Test
   void theOldestFileIsDroppedBeyondTheFileCount() throws Exception {
      RotatingFileBuffer buffer = newBuffer();
      for (String record : new String[] { "111", "222", "333", "444" }) {
         write(buffer, record);
      }
      // Each "H" plus three digits is exactly 4 bytes and fills a file. The fourth file goes
      // beyond the limit of 3, so "H111" is dropped.
      assertEquals("H222H333H444", consume(buffer));
   }

   @Test
   void isReadyOnceTheBufferedDataReachesTheBufferSize() throws Exception {
      RotatingFileBuffer buffer = newBuffer();
      write(buffer, "111");
      write(buffer, "222");
      assertFalse(buffer.isReadyToConsume());
      write(buffer, "333");
      // Three full files of 4 bytes reach 12 bytes, which is 4 bytes times 3 files.
      assertTrue(buffer.isReadyToConsume());
   }

   @Test
   void isReadyBeforeTheNextRecordWouldDropAPartFullFile() throws Exception {
      RotatingFileBuffer buffer = newBuffer();
      write(buffer, "1");
      buffer.getBufferedData();
      write(buffer, "222");
      buffer.releaseData(false);
      assertFalse(buffer.isReadyToConsume());
      write(buffer, "333");
      assertTrue(buffer.isReadyToConsume());
      // "H1" was handed out and then kept, so "222" went into a new file. After "333" there are
      // three files with 10 bytes, and the next record would drop the part-full "H1". That makes
      // the buffer ready before it reaches 12 bytes.
      assertEquals("H1H222H333", consume(buffer));
   }

   @Test
   void handedOutDataIsKeptOnFailureAndDeletedOnSuccess() throws Exception {
      RotatingFileBuffer buffer = newBuffer();
      write(buffer, "a");
      assertEquals("Ha", consume(buffer));
      write(buffer, "b");
      buffer.releaseData(false);

      // releaseData(false) keeps "Ha", so the next hand-out covers it together with the newer
      // "Hb".
      assertEquals("HaHb", consume(buffer));
      write(buffer, "c");
      buffer.releaseData(true);

      // releaseData(true) deleted both handed-out files, leaving only "Hc".
      assertEquals("Hc", consume(buffer));
      buffer.releaseData(true);
      assertNull(buffer.getBufferedData());
      // After the last successful release nothing is handed out and no file is left in the folder.
      assertEquals(0, folder.listFiles().length);
   }

   @Test
   void aLaterBufferOnTheSameFolderContinuesWithItsFiles() throws Exception {
      write(newBuffer(), "111");
      RotatingFileBuffer later = newBuffer();
      write(later, "2");
      // The first buffer's file stays on disk, and the later buffer hands it out ahead of its own
      // new file.
      assertEquals("H111H2", consume(later));
   }
}
