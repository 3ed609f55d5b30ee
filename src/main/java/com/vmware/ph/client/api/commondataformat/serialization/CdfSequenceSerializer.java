package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a sequence of CDF objects. The output is complete only once the serializer is closed.
 */
public interface CdfSequenceSerializer extends AutoCloseable {

   void write(CdfAble cdf) throws IOException;

   @Override
   void close() throws IOException;

   /**
    * Writes every resource and then every free-form data of the payload, and closes the
    * serializer.
    */
   static void serialize(Payload payload, CdfSequenceSerializer serializer) throws IOException {
      try (CdfSequenceSerializer closedAtEnd = serializer) {
         for (Resource resource : payload.getResources()) {
            closedAtEnd.write(resource);
         }
         for (FreeFormData freeForm : payload.getFreeforms()) {
            closedAtEnd.write(freeForm);
         }
      }
   }

   /**
    * Creates serializers that write to a given writer.
    */
   interface Source {
      CdfSequenceSerializer create(Writer writer) throws IOException;
   }
}
