/*
 * Streams CdfAble objects to a writer as one JSON array. The constructor writes the opening
 * bracket, each write call appends one or more JSON objects, and close writes the closing bracket,
 * so calls must go constructor, writes, then close once. Envelopes are turned into resources and
 * written by the same path as resources.
 */
package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsonLdSerializer implements CdfSequenceSerializer {

   private final Writer outputWriter;

   /**
    * True until the first element is written; commaIfNotEmpty clears it so every later element
    * gets a separator.
    */
   private final AtomicBoolean arrayEmpty = new AtomicBoolean(true);

   /**
    * When false, close finishes the array but leaves the writer open for the caller.
    */
   private final boolean closeUnderlyingStream;

   public JsonLdSerializer(Writer outs,
                           boolean closeUnderlyingStream) throws IOException {
      this.outputWriter = outs;
      this.closeUnderlyingStream = closeUnderlyingStream;
      outs.write('[');
   }

   @Override
   public void write(CdfAble cdf) throws IOException {
      // Compares exact classes, so a subclass of FreeFormData, Resource or PayloadEnvelope reaches
      // the Bug branch.
      if (FreeFormData.class.equals(cdf.getClass())) {
         write((FreeFormData) cdf);
      } else if (Resource.class.equals(cdf.getClass())) {
         write((Resource) cdf);
      } else if (PayloadEnvelope.class.equals(cdf.getClass())) {
         write((PayloadEnvelope) cdf);
      } else {
         throw new Bug("Received unexpected implemementation of CdfAble " + cdf.getClass().getName()
               + " This class should be fixed to support it.");
      }
   }

   private void write(FreeFormData cdf) throws IOException {
      // Each row becomes its own array element: a row of two values gives {"_1": v1, "_2": v2,
      // "@type": type, "context_id": id}. Empty data writes nothing.
      for (AnyPrimitive[] row : cdf.getData()) {
         JSONObject result = new JSONObject();
         for (int i = 0; i < row.length; i++) {
            result.put("_" + (i + 1), toJsonValue(row[i]));
         }
         result.put("@type", cdf.getType());
         result.put("context_id", cdf.getId());
         commaIfNotEmpty();
         result.write(this.outputWriter);
      }
   }

   // Writes the element separator before every element but the first.
   private void commaIfNotEmpty() throws IOException {
      if (!this.arrayEmpty.compareAndSet(true, false)) {
         this.outputWriter.write(",\n");
      }
   }

   private void write(Resource cdf) throws IOException {
      JSONObject result = new JSONObject();

      for (Resource.KeyValue metric : cdf.getAttributes()) {
         String key = metric.getKey().toLowerCase();
         // The attribute named id is skipped; the resource's id is written as @id below.
         if (!"id".equalsIgnoreCase(key)) {
            result.put(key, toJsonValue(metric.getValue()));
         }
      }
      for (RelatedResource rel : cdf.getRelations()) {
         if (rel.getResourceId() != null) {
            // A relation named like an attribute key replaces that attribute's value, since put
            // overwrites; @id and @type are put last and win over both.
            result.put(rel.getNameOfRelation().toLowerCase(), rel.getResourceId());
         }
      }
      result.put("@id", cdf.getId());
      result.put("@type", cdf.getType().toLowerCase());
      commaIfNotEmpty();
      result.write(this.outputWriter);
   }

   private Object toJsonValue(AnyPrimitive value) {
      Object val = value != null ? value.getValue() : null;
      // JSONObject.put removes a key given a Java null, so JSONObject.NULL keeps the key with a
      // JSON null.
      val = val == null ? JSONObject.NULL : val;
      return val;
   }

   private void write(PayloadEnvelope cdf) throws IOException {
      // The envelope becomes a resource of type "envelope" whose id is its timestamp as text.
      Resource res = new Resource("envelope",
                                  String.valueOf(cdf.getTimestamp()),
                                  "has_timestamp",
                                  cdf.getTimestamp());
      write(res);
   }

   @Override
   public void close() throws IOException {
      this.outputWriter.write(']');
      if (this.closeUnderlyingStream) {
         this.outputWriter.close();
      }
   }
}
