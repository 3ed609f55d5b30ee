/*
 * Keeps buffered records in numbered files of one folder, oldest first. Every file starts with the
 * header bytes and then holds whole records; once a file has reached maxFileSizeInBytes the next
 * record starts a new file. Beyond maxFilesCount files the oldest file is dropped. getBufferedData
 * hands out every file as one gzip stream (a gzip member per file); records written after that go
 * to a new file, and releaseData deletes the handed-out files or gives them back. The files stay
 * on disk between processes, so a later buffer on the same folder continues with them. Every
 * method synchronizes on the buffer.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.common.compress.GzipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.annotation.ThreadSafe;

@ThreadSafe
public class RotatingFileBuffer implements Buffer {

   /**
    * The zero-padded number orders the files by name in the order they were started.
    */
   private static final Pattern FILE_NAME_PATTERN = Pattern.compile("(\\d{19})\\.buf");
   private static final String GZIP_SUFFIX = ".gz";

   private final File folder;
   private final HeaderProvider headerProvider;
   private final long maxFileSizeInBytes;
   private final int maxFilesCount;

   /**
    * Oldest first. The first handedOutCount files are the ones handed out by getBufferedData and
    * not yet released.
    */
   private final List<File> files = new ArrayList<>();
   private int handedOutCount;
   private final List<InputStream> handedOutStreams = new ArrayList<>();
   private long nextFileNumber;

   public RotatingFileBuffer(File folder, HeaderProvider headerProvider, long maxFileSizeInBytes,
                             int maxFilesCount) {
      this.folder = folder;
      this.headerProvider = headerProvider;
      this.maxFileSizeInBytes = maxFileSizeInBytes;
      this.maxFilesCount = maxFilesCount;

      // Files left by an earlier process are buffered data too.
      File[] existing = folder.listFiles((dir, name) -> FILE_NAME_PATTERN.matcher(name).matches());
      if (existing != null) {
         Arrays.sort(existing);
         files.addAll(Arrays.asList(existing));
      }
      nextFileNumber = files.isEmpty() ? 0 : fileNumber(files.get(files.size() - 1)) + 1;
   }

   @Override
   public synchronized void writeData(byte[] data, int off, int len) throws IOException {
      File current = files.size() > handedOutCount ? files.get(files.size() - 1) : null;
      if (current == null || current.length() >= maxFileSizeInBytes) {
         current = startNewFile();
      }
      try (OutputStream out = new FileOutputStream(current, true)) {
         out.write(data, off, len);
      }
   }

   /**
    * Ready once the buffered data reaches the buffer size, or once the next record would drop the
    * oldest file: a file left part-full by a failed upload takes one of the places.
    */
   @Override
   public synchronized boolean isReadyToConsume() {
      List<File> buffered = files.subList(handedOutCount, files.size());
      long bufferedBytes = 0;
      for (File file : buffered) {
         bufferedBytes += file.length();
      }
      boolean full = buffered.size() >= maxFilesCount
         && buffered.get(buffered.size() - 1).length() >= maxFileSizeInBytes;
      return full || bufferedBytes >= maxFileSizeInBytes * maxFilesCount;
   }

   @Override
   public synchronized BufferedData getBufferedData() {
      if (files.isEmpty()) {
         return null;
      }
      handedOutCount = files.size();
      try {
         long length = 0;
         for (File file : files) {
            File gzipped = gzipFileOf(file);
            GzipUtil.gzipFile(file, gzipped);
            length += gzipped.length();
            handedOutStreams.add(new FileInputStream(gzipped));
         }
         return new FileBufferedData(
            new SequenceInputStream(Collections.enumeration(handedOutStreams)), length);
      } catch (IOException e) {
         releaseData(false);
         throw new UncheckedIOException("The buffered data cannot be read from " + folder, e);
      }
   }

   @Override
   public synchronized void releaseData(boolean consumed) {
      handedOutStreams.forEach(IOUtils::closeQuietly);
      handedOutStreams.clear();
      List<File> handedOut = files.subList(0, handedOutCount);
      for (File file : handedOut) {
         FileUtils.deleteQuietly(gzipFileOf(file));
         if (consumed) {
            FileUtils.deleteQuietly(file);
         }
      }
      if (consumed) {
         handedOut.clear();
      }
      handedOutCount = 0;
      dropOldestFilesOverLimit();
   }

   private File startNewFile() throws IOException {
      Files.createDirectories(folder.toPath());
      File file = new File(folder, String.format("%019d.buf", nextFileNumber++));
      try (OutputStream out = new FileOutputStream(file)) {
         out.write(headerProvider.getHeader());
      }
      files.add(file);
      dropOldestFilesOverLimit();
      return file;
   }

   /**
    * Files handed out for an upload are left alone until they are released.
    */
   private void dropOldestFilesOverLimit() {
      while (files.size() - handedOutCount > maxFilesCount) {
         FileUtils.deleteQuietly(files.remove(handedOutCount));
      }
   }

   private static File gzipFileOf(File file) {
      return new File(file.getPath() + GZIP_SUFFIX);
   }

   private static long fileNumber(File file) {
      Matcher matcher = FILE_NAME_PATTERN.matcher(file.getName());
      matcher.matches();
      return Long.parseLong(matcher.group(1));
   }

   /**
    * Gives the bytes that start every buffer file.
    */
   @FunctionalInterface
   public interface HeaderProvider {
      byte[] getHeader();
   }

   private static class FileBufferedData implements BufferedData {
      private final InputStream inputStream;
      private final long length;

      FileBufferedData(InputStream inputStream, long length) {
         this.inputStream = inputStream;
         this.length = length;
      }

      @Override
      public InputStream getInputStream() {
         return inputStream;
      }

      @Override
      public long getLength() {
         return length;
      }
   }
}
