/*
 * Writes the envelope as the first object, then hands the same serializer to
 * CdfSequenceSerializer.serialize, which writes the resources and then the free-form data and
 * closes the serializer.
 */
package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;

import java.io.IOException;

/**
 * Writes a payload after its envelope, and closes the serializer.
 */
public class PayloadSerializer {

   public void serialize(Payload payload, PayloadEnvelope envelope, CdfSequenceSerializer serializer)
         throws IOException {
      serializer.write(envelope);
      CdfSequenceSerializer.serialize(payload, serializer);
   }
}
