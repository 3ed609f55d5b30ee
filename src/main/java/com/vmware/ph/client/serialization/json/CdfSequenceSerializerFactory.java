package com.vmware.ph.client.serialization.json;

import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.serialization.JsonLdSerializer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class CdfSequenceSerializerFactory {

   /**
    * Lets JsonLdSerializer close its OutputStreamWriter, flushing encoded characters, without
    * closing the caller's stream.
    */
   private static class IgnoreCloseOutputStream extends FilterOutputStream {
      public IgnoreCloseOutputStream(OutputStream out) {
         super(out);
      }

      @Override
      public void close() {
         // Ignore close
      }
   }

   /**
    * Creates a CdfSequenceSerializer that writes to the given writer. Closing the result does
    * not close the writer.
    */
   public static CdfSequenceSerializer createSerializer(Writer writer) throws IOException {
      // False: closing the serializer writes ']' but leaves the caller's writer open, so the
      // caller must flush or close it.
      return new JsonLdSerializer(writer, false);
   }

   /**
    * Creates a CdfSequenceSerializer. Does not assume ownership of the output stream, so it will
    * not close it. This method also assumes the stream has the UTF-8 charset.
    */
   public static CdfSequenceSerializer createSerializer(OutputStream stream) throws IOException {
      // The serializer closes the writer it is given; closing the wrapped stream is ignored.
      OutputStreamWriter writer = new OutputStreamWriter(new IgnoreCloseOutputStream(stream),
         StandardCharsets.UTF_8);
      // True: the writer is this factory's own, so closing it pushes buffered characters through
      // to the caller's stream.
      return new JsonLdSerializer(writer, true);
   }
}
