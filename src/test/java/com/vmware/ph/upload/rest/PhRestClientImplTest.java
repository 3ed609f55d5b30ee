/*
 * Sends requests with PhRestClientImpl over a direct connection to a StandInServer. An upload
 * registration gives the registered details, and repeating an upload id gives null. The server's
 * InvalidCollector answer becomes an InvalidCollectorException, and an unreachable port becomes a
 * ConnectionException.
 */
package com.vmware.ph.upload.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.ph.StandInServer;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.collector.InvalidCollectorException;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.model.UploadDetails;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class PhRestClientImplTest {

   private static PhRestClientImpl client(String url) {
      return new PhRestClientImpl(url, ProxySettings.NO_PROXY, new HttpConnectionConfig(10, 30, 5000, null));
   }

   @Test
   void uploadRequestGivesTheUploadDetailsAndNullForARepeatedUploadId() throws Exception {
      try (StandInServer server = new StandInServer(); PhRestClientImpl client = client(server.url())) {
         // The server answers 201 with the collector, upload id and size it registered.
         UploadDetails details = client.sendUploadRequest(server.collectorId, null, "upload-1", 1234);
         assertEquals("upload-1", details.uploadId);
         assertEquals(1234, details.size);
         // The server answers 409 for an upload id that was already registered, and the client
         // maps that to null.
         assertNull(client.sendUploadRequest(server.collectorId, null, "upload-1", 1234));
      }
   }

   @Test
   void sendFailsWithTheServersErrorOrOnTheConnection() throws Exception {
      try (StandInServer server = new StandInServer(); PhRestClientImpl client = client(server.url())) {
         // The server answers 500 with an InvalidCollector body for a collector without a
         // manifest, and the client is expected to raise InvalidCollectorException for it.
         assertThrows(InvalidCollectorException.class,
               () -> client.send("unknown", null, new ByteArrayInputStream(new byte[1]), 1, false));
      }
      // Nothing is expected to listen on port 1, so the connection itself fails.
      try (PhRestClientImpl client = client("http://localhost:1/api/v1/")) {
         assertThrows(ConnectionException.class,
               () -> client.send("c", null, new ByteArrayInputStream(new byte[1]), 1, false));
      }
   }
}
