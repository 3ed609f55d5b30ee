/*
 * Static helpers that write objects as JSON to a string, file or stream and read JSON back into a
 * given class with Jackson. Every call builds a fresh ObjectMapper, so no mapper state is shared
 * between calls or threads. Writes turn on indented output, and reads use the mapper's default
 * configuration.
 */
package com.vmware.ph.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JsonSerializer {
   /**
    * Private so that the class is used only through its static methods.
    */
   private JsonSerializer() {
      // Prevent object instantiation
   }

   public static <T> String getObjectAsString(T object) throws IOException {
      return getObjectMapperForWrite().writeValueAsString(object);
   }

   public static <T> void writeObject(T object, File file) throws IOException {
      getObjectMapperForWrite().writeValue(file, object);
   }

   public static <T> void writeObject(T object, OutputStream stream) throws IOException {
      getObjectMapperForWrite().writeValue(stream, object);
   }

   public static <T> T readObject(String content, Class<T> clazz) throws IOException {
      return getObjectMapperForRead().readValue(content, clazz);
   }

   public static <T> T readObject(InputStream stream, Class<T> clazz) throws IOException {
      return getObjectMapperForRead().readValue(stream, clazz);
   }

   public static <T> T readObject(File file, Class<T> clazz) throws IOException {
      return getObjectMapperForRead().readValue(file, clazz);
   }

   /**
    * A new mapper per call keeps the indentation setting from leaking into the read side.
    */
   private static ObjectMapper getObjectMapperForWrite() {
      ObjectMapper objectMapper = new ObjectMapper();
      objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
      return objectMapper;
   }

   private static ObjectMapper getObjectMapperForRead() {
      return new ObjectMapper();
   }
}
