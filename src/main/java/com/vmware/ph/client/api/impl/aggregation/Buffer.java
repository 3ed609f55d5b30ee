package com.vmware.ph.client.api.impl.aggregation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps records until they are uploaded. Data handed out by {@link #getBufferedData()} stays in
 * the buffer until {@link #releaseData(boolean)} says whether it was consumed.
 */
public interface Buffer {

   void writeData(byte[] data, int off, int len) throws IOException;

   /**
    * @return true once the buffered data has reached the size that triggers an upload
    */
   boolean isReadyToConsume();

   /**
    * @return all buffered data, or null when nothing is buffered
    */
   BufferedData getBufferedData();

   /**
    * @param consumed true deletes the data last handed out, false keeps it for another attempt
    */
   void releaseData(boolean consumed);

   interface BufferedData {

      InputStream getInputStream();

      long getLength();
   }
}
