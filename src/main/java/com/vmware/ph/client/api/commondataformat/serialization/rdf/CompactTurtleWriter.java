/*
 * Extends the Turtle writer so that a value built with createListValue is written inline as a
 * parenthesized Turtle collection, recursing into nested lists. Every other value takes the
 * standard Turtle output. ListValue only carries its items and is not meant to be turned into a
 * string.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.rio.turtle.TurtleWriter;

/**
 * A Turtle writer that serializes lists in a compact form.
 */
public class CompactTurtleWriter extends TurtleWriter{

   private static class ListValue implements Value {

      private final List<Value> values;

      private ListValue(final List<Value> values) {
         this.values = values;
      }

      @Override
      public String stringValue() {
         throw new Bug("ListValue.stringValue should not be called.");
      }
   }

   public static Value createListValue(final List<Value> values) {
      return new ListValue(values);
   }

   public CompactTurtleWriter(final OutputStream out) {
      super(out);
   }

   public CompactTurtleWriter(Writer out) {
      super(out);
   }

   @Override
   protected void writeValue(Value val) throws IOException {
      if (val instanceof ListValue) {
         writer.append('(');
         List<Value> vals = ((ListValue) val).values;
         for (Value itemVal : vals) {
            writeValue(itemVal);
            // A nested list ends the line, so each row of a list of lists sits on its own line.
            // Plain items are followed by a space, which also puts one before the closing
            // parenthesis: items a and b give (a b ).
            if (itemVal instanceof ListValue) {
               writer.writeEOL();
            } else {
               writer.append(' ');
            }
         }
         writer.append(')');
      } else {
         super.writeValue(val);
      }
   }
}
