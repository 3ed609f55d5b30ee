/*
 * Turns CDF objects into RDF statements and passes them to an RDFHandler. The constructor starts
 * the document and declares the rdf, xsd, c, t and id prefixes, each write emits the statements
 * for one resource, free-form table or envelope, and close ends the document. Ids, types and keys
 * become URIs under the cdf: scheme in separate id#, type# and schema# namespaces. Calls must run
 * in the order constructor, writes, close, and handler failures reach callers as IOException.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.common.StringUtil;
import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.BNodeImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.util.Literals;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

public class RdfCdfSequenceSerializer implements CdfSequenceSerializer {

   public static final String ENVELOPE_RESOURCE_TYPE = "envelope";
   public static final String ENVELOPE_TIMESTAMP_PREDICATE = "has_timestamp";
   public static final String ENVELOPE_COLLECTOR_PREDICATE = "for_collector";
   public static final String ENVELOPE_SYSTEM_ID = "envelope_id";

   public static final String COLLECTOR_RESOURCE_TYPE = "collector";
   public static final String COLLECTOR_HAS_INSTANCE_PREDICATE = "has_instance";
   public static final String COLLECTOR_INSTANCE_TYPE = "collector_instance";

   static final String CDF_URI_SCHEME = "cdf:";

   static final String CUSTOM_PREDICATES_NAMESPACE = "schema#";
   private static final String ID_NAMESPACE = "id#";
   private static final String TYPES_NAMESPACE = "type#";

   /**
    * Creates the blank nodes for free-form lists and the non-integer literals.
    */
   private final ValueFactory valueFactory = new ValueFactoryImpl();
   private final RDFHandler handler;

   /**
    * The constructor calls startRDF itself, so the handler it receives must not have been started
    * yet.
    */
   RdfCdfSequenceSerializer(final RDFHandler handler) throws RDFHandlerException {
      this.handler = handler;
      handler.startRDF();
      handler.handleNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
      handler.handleNamespace("xsd", "http://www.w3.org/2001/XMLSchema#");
      handler.handleNamespace("c", CDF_URI_SCHEME + CUSTOM_PREDICATES_NAMESPACE);
      handler.handleNamespace("t", CDF_URI_SCHEME + TYPES_NAMESPACE);
      handler.handleNamespace("id", CDF_URI_SCHEME + ID_NAMESPACE);
   }

   @Override
   public void write(final CdfAble cdf) throws IOException {
      // Compares the exact runtime class rather than using instanceof, so a subclass of any of the
      // three types falls through to the Bug branch.
      if (FreeFormData.class.equals(cdf.getClass())) {
         write((FreeFormData)cdf);
      } else if (Resource.class.equals(cdf.getClass())) {
         write((Resource)cdf);
      } else if (PayloadEnvelope.class.equals(cdf.getClass())) {
         write((PayloadEnvelope)cdf);
      } else {
         throw new Bug("Not implemented. Cannot serialize " + cdf.getClass().getName());
      }
   }

   /**
    * Emits the rdf:type triple first, then one triple per attribute and one per relation, and
    * skips null entries. A relation's object is the related id turned into a URI, not a literal.
    */
   void write(final Resource res) throws IOException {
      final URI resourceUri = idAsUri(res.getId());
      try {
         this.handler.handleStatement(new StatementImpl(resourceUri, RDF.TYPE, typeAsUri(res.getType())));
         for (Resource.KeyValue kv : res.getAttributes()) {
            if (kv != null) {
               this.handler.handleStatement(new StatementImpl(resourceUri, predAsUri(kv.getKey()), primitiveAsValue(kv.getValue())));
            }
         }
         for (RelatedResource rr : res.getRelations()){
            if (rr != null) {
               this.handler.handleStatement(new StatementImpl(resourceUri, predAsUri(rr.getNameOfRelation()), idAsUri(rr.getResourceId())));
            }
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   void write(final FreeFormData freeForm) throws IOException {
      final URI resourceUri = idAsUri(freeForm.getId());
      try {
         this.handler.handleStatement(new StatementImpl(resourceUri, RDF.TYPE, typeAsUri(freeForm.getType())));

         List<AnyPrimitive[]> data = freeForm.getData();

         // index of the last non-empty row, which closes the outer list
         int lastRow = data.size() - 1;
         // Trailing empty rows are skipped so that the last written row can close the outer list
         // with rdf:nil. For example, rows [a,b], [], [c], [] give lastRow 2.
         while (lastRow >= 0 && data.get(lastRow).length == 0) {
            lastRow--;
         }

         boolean isEmpty = true;
         // outerTail is the current cell of the outer RDF list; the first cell is also the object
         // of the data triple.
         org.openrdf.model.Resource outerTail = this.valueFactory.createBNode();
         // This triple is built up front but emitted only after the list, and only when some row
         // had values, so an all-empty table produces just its type triple.
         Statement dataRelation = new StatementImpl(resourceUri, predAsUri("data"), outerTail);
         for (int i = 0; i < data.size(); i++) {
            AnyPrimitive[] row = data.get(i);
            if (row.length == 0) {
               continue;
            }
            isEmpty = false;
            // Each non-empty row becomes an inner rdf:first/rdf:rest list, and the head of that
            // list is the outer cell's rdf:first.
            org.openrdf.model.Resource innerTail = this.valueFactory.createBNode();
            this.handler.handleStatement(new StatementImpl(outerTail, RDF.FIRST, innerTail));
            for (int j = 0; j < row.length; j++) {
               this.handler.handleStatement(new StatementImpl(innerTail, RDF.FIRST, primitiveAsValue(row[j])));
               // The last item links to rdf:nil and every other item to a fresh blank node. For
               // example, row [x,y] gives b1 first x, b1 rest b2, b2 first y, b2 rest nil.
               org.openrdf.model.Resource nextNode =
                     j == row.length - 1 ? RDF.NIL : this.valueFactory.createBNode();
               this.handler.handleStatement(new StatementImpl(innerTail, RDF.REST, nextNode));
               innerTail = nextNode;
            }
            assert innerTail.equals(RDF.NIL);
            // Comparing with lastRow instead of data.size()-1 keeps trailing empty rows from
            // leaving the outer list ending on a blank node with no statements.
            org.openrdf.model.Resource nextNode =
                  i == lastRow ? RDF.NIL : this.valueFactory.createBNode();
            this.handler.handleStatement(new StatementImpl(outerTail, RDF.REST, nextNode));
            outerTail = nextNode;
         }
         assert isEmpty || outerTail.equals(RDF.NIL);

         if (!isEmpty) {
            this.handler.handleStatement(dataRelation);
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   /**
    * The timestamp is a long, so objectAsValue writes it as an xsd:integer literal.
    */
   void write(final PayloadEnvelope envelope) throws IOException {
      final Collector collector = envelope.getCollector();
      final long timestamp = envelope.getTimestamp();

      final BNode envelopeBNode = envelopeIdAsBNode();
      final URI collectorIdUri = idAsUri(collector.getCollectorId());

      try {
         this.handler.handleStatement(new StatementImpl(envelopeBNode, RDF.TYPE, typeAsUri(ENVELOPE_RESOURCE_TYPE)));
         this.handler.handleStatement(new StatementImpl(envelopeBNode, predAsUri(ENVELOPE_COLLECTOR_PREDICATE), collectorIdUri));
         this.handler.handleStatement(new StatementImpl(envelopeBNode, predAsUri(ENVELOPE_TIMESTAMP_PREDICATE), objectAsValue(timestamp)));
         this.handler.handleStatement(new StatementImpl(collectorIdUri, RDF.TYPE, typeAsUri(COLLECTOR_RESOURCE_TYPE)));
         // The instance link and its type triple are emitted only when the instance id is neither
         // null nor empty.
         if(!StringUtil.isEmptyOrNull(collector.getCollectorInstanceId())) {
            final URI collectorInstanceIdUri = idAsUri(collector.getCollectorInstanceId());
            this.handler.handleStatement(new StatementImpl(collectorIdUri, predAsUri(COLLECTOR_HAS_INSTANCE_PREDICATE), collectorInstanceIdUri));
            this.handler.handleStatement(new StatementImpl(collectorInstanceIdUri, RDF.TYPE, typeAsUri(COLLECTOR_INSTANCE_TYPE)));
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   @Override
   public void close() throws IOException {
      try {
         // Must come after all writes: endRDF lets the handler finish the document.
         this.handler.endRDF();
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   RDFHandler getHandler() {
      return this.handler;
   }

   /**
    * Returns the exception instead of throwing it, so callers write throw toIOException(e) and the
    * compiler sees that the branch ends.
    */
   static IOException toIOException(RDFHandlerException e) throws IOException {
      if (e.getCause() instanceof IOException) {
         return (IOException)e.getCause();
      }
      return new IOException(e);
   }

   /**
    * The label is fixed, so every envelope written through this serializer uses the same
    * blank-node subject.
    */
   BNode envelopeIdAsBNode() {
      return new BNodeImpl(ENVELOPE_SYSTEM_ID);
   }

   URI idAsUri(final String id) {
      return new URIImpl(CDF_URI_SCHEME + ID_NAMESPACE + id); // e.g. cdf:id#foo-bar
   }

   URI predAsUri(final String key) {
      return new URIImpl(CDF_URI_SCHEME + CUSTOM_PREDICATES_NAMESPACE + key); // e.g. cdf:schema#foo-bar
   }

   /**
    * Builds an RDF container membership property: index 3 gives the rdf namespace followed by _3.
    */
   URI sequencePredAsUri(int index) {
      return new URIImpl(RDF.NAMESPACE + "_" + index);
   }
   
   Value typeAsUri(final String type) {
      return new URIImpl(CDF_URI_SCHEME + TYPES_NAMESPACE + type); // e.g. cdf:type#foo-bar
   }

   Value primitiveAsValue(final AnyPrimitive value) {
      return objectAsValue(value.getValue());
   }

   /**
    * A null value becomes rdf:nil rather than a literal. Integer and Long become xsd:integer, so
    * 42L gives "42"^^xsd:integer. Every other type is left to Literals.createLiteral.
    */
   Value objectAsValue(final Object object) {
      if (object == null){
         return RDF.NIL;
      }
      if (object instanceof Integer || object instanceof Long) {
         // integral numbers are written as xsd:integer
         return new LiteralImpl(String.valueOf(object), XMLSchema.INTEGER);
      }
      return Literals.createLiteral(this.valueFactory, object);
   }
}
