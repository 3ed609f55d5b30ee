/*
 * Streams CdfAble items as a JSON array. The constructor writes the opening bracket, each write
 * emits comma-separated JSON objects, and close writes the closing bracket. FreeFormData gives one
 * object per data row and Resource one object per resource. arrayEmpty records whether a separator
 * is needed before the next object.
 */
package com.vmware.ph.client.serialization.json;

import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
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

   private final AtomicBoolean arrayEmpty = new AtomicBoolean(true);
   
   private final boolean closeUnderlyingStream;

   public JsonLdSerializer(Writer outs, boolean closeUnderlyingStream) throws IOException {
      this.outputWriter = outs;
      this.closeUnderlyingStream = closeUnderlyingStream;
      outs.write('[');
   }

   @Override
   public void write(CdfAble cdf) throws IOException {
      // The class is compared exactly, so subclasses of FreeFormData or Resource fall through to
      // the Bug exception.
      if (FreeFormData.class.equals(cdf.getClass())) {
         write((FreeFormData)cdf);
      } else if (Resource.class.equals(cdf.getClass())) {
         write((Resource)cdf);
      } else {
         throw new Bug("Received unexpected implemementation of CdfAble "
               + cdf.getClass().getName() + " This class should be fixed to "
               + "support it.");
      }
   }
   
   private void write(FreeFormData cdf) throws IOException {
      for (final AnyPrimitive[] row : cdf.getData()) {
         final JSONObject result = new JSONObject();
         for (int i = 0 ; i < row.length ; i++) {
            // Columns become keys _1, _2 and so on; a row [5, null] yields {"_1":5,"_2":null}
            // before @type and context_id are added.
            result.put("_" + (i+1), toJsonValue(row[i]));
         }
         
         result.put("@type", cdf.getType());
         result.put("context_id", cdf.getId());
         
         commaIfNotEmpty();
         
         result.write(outputWriter);
      }
   }

   private void commaIfNotEmpty() throws IOException {
      // compareAndSet succeeds only for the first object, so every later object gets a leading
      // comma and newline.
      if (!arrayEmpty.compareAndSet(true, false)) {
         outputWriter.write(",\n");
      }
   }

   private void write(Resource cdf) throws IOException {
      final JSONObject result = new JSONObject();
      for (final Resource.KeyValue metric : cdf.getAttributes()) {
         final String key = metric.getKey().toLowerCase();
         // Keys are lowercased, and any id attribute is skipped because the resource id is emitted
         // separately as @id.
         if (!"id".equalsIgnoreCase(key)) {
            result.put(key, toJsonValue(metric.getValue()));
         } // else: ignore
      }

      // Lowercased relation names become keys holding the related resource id; relations
      // without an id are left out.
      for(RelatedResource rel : cdf.getRelations()) {
      	if (rel.getResourceId() != null) {
      		result.put(rel.getNameOfRelation().toLowerCase(), rel.getResourceId());
      	}
      }

      result.put("@id", cdf.getId());
      result.put("@type", cdf.getType().toLowerCase());
      
      commaIfNotEmpty();
      
      result.write(outputWriter);
   }

   private Object toJsonValue(AnyPrimitive value) {
      Object val = null;
      if (value != null) {
         val = value.getValue();
      }
      // A missing AnyPrimitive and a null inner value both map to JSONObject.NULL, so the key is
      // still written with a JSON null rather than dropped.
      if (val == null) {
         val = JSONObject.NULL;
      }
      return val;
   }

   @Override
   public void close() throws IOException {
      outputWriter.write(']');
      // The underlying writer is closed only when requested at construction; otherwise the caller
      // keeps ownership of it.
      if (closeUnderlyingStream) {
         outputWriter.close();
      }
   }
}
