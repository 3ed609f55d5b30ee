/*
 * Creates CDF sequence serializers over a Writer or an OutputStream, and differs only in the RDF
 * writer it picks. With no format it picks a compact Turtle writer, with an explicit format it
 * asks Rio for a writer, and the NoNamespaces methods pick a Turtle writer that drops prefix
 * declarations. Every public method builds its writer and then goes through the private
 * handler-based method. That method picks the Turtle-specific serializer for compact Turtle
 * writers and turns handler exceptions into IOException.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

/**
 * {@link CdfSequenceSerializer} factory methods.
 */
public class CdfSequenceSerializerFactory {

   public static final RDFFormat DEFAULT_RDF_FORMAT = RDFFormat.TURTLE;

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(final Writer writer) throws IOException {
      return createRdfCdfSequenceSerializer(new CompactTurtleWriter(writer));
   }

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(final Writer writer, final RDFFormat format) throws IOException {
      RDFWriter rdfWriter = Rio.createWriter(format, writer);
      return createRdfCdfSequenceSerializer(rdfWriter);
   }

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(final OutputStream stream) throws IOException {
      return createRdfCdfSequenceSerializer(new CompactTurtleWriter(stream));
   }

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(final OutputStream stream, final RDFFormat format) throws IOException {
      RDFWriter writer = Rio.createWriter(format, stream);
      return createRdfCdfSequenceSerializer(writer);
   }

   /**
    * TurtleWriterNoNamespaces extends CompactTurtleWriter, so this overload and the next one still
    * get the Turtle-specific serializer.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializerNoNamespaces(final OutputStream stream) throws IOException {
      RDFWriter writer = new TurtleWriterNoNamespaces(stream);
      return createRdfCdfSequenceSerializer(writer);
   }

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializerNoNamespaces(final Writer writer) throws IOException {
      RDFWriter rdfWriter = new TurtleWriterNoNamespaces(writer);
      return createRdfCdfSequenceSerializer(rdfWriter);
   }

   /*
    * IMPORTANT: Always call this method at the end of the other factory methods.
    */
   private static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(final RDFHandler handler) throws IOException {
      // Building a serializer can throw RDFHandlerException, because the base constructor starts
      // the document and declares its prefixes. toIOException returns an IOException cause as it
      // is and wraps any other cause.
      try {
         // Compact turtle writers get a dedicated serializer.
         return handler instanceof CompactTurtleWriter ? new TurtleCdfSequenceSerializer((CompactTurtleWriter)handler)
                                                       : new RdfCdfSequenceSerializer(handler);
      } catch(RDFHandlerException e) {
         throw RdfCdfSequenceSerializer.toIOException(e);
      }
   }

   /*
    * This turtle writer does not write the namespace declarations.
    */
   static class TurtleWriterNoNamespaces extends CompactTurtleWriter {

      public TurtleWriterNoNamespaces(final OutputStream out) {
         super(out);
      }

      public TurtleWriterNoNamespaces(final Writer writer) {
         super(writer);
      }

      /**
       * The empty body only suppresses writing each prefix declaration; handleNamespace itself is
       * not overridden.
       */
      @Override
      protected void writeNamespace(final String prefix, final String name) throws IOException {
         // no namespaces declarations
      }

   }

}
