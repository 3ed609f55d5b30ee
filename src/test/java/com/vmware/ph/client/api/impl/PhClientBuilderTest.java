/*
 * Builds PhClient instances with PhClientBuilder and checks the path from add or sendPayload to
 * what a StandInServer stores. Clients buffer into a per-test temporary folder and are closed
 * before the checks. The checks look at the server's received bodies, the emptied buffer folder
 * and the threads still alive. Separate cases cover a client for simple file uploads, which
 * rejects add, and a client without CEIP consent, whose send fails.
 */
package com.vmware.ph.client.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ph.StandInServer;
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.PayloadBuilder;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhClientBuilderTest {

   /**
    * JUnit gives each test a fresh folder, so data buffered by one test cannot be uploaded by
    * another.
    */
   @TempDir
   Path bufferFolder;

   @Test
   void addedDataIsBufferedAndThenUploadedOnce() throws Exception {
      try (StandInServer server = new StandInServer()) {
         // The client uploads to the server's url, uploads buffered data every 1000 ms and
         // persists no audit.
         PhClient client = PhClientBuilder.createForCustomServer(server.url(), new Collector(server.collectorId, null))
               .setBufferFolder(bufferFolder.toString())
               .setBufferUploadPeriodMillis(1000)
               .setPayloadAuditPersister(PayloadAuditPersister.NO_AUDIT)
               .build();
         try {
            client.add(new Resource("vc.vm", "vm-1", "memory", 2048L),
                  new FreeFormData("event", "event-1", new AnyPrimitive[] { new AnyPrimitive("started") }));
            // The timer looks at the upload period first after 5 seconds.
            for (int i = 0; i < 300 && server.received().isEmpty(); i++) {
               // The test waits in 100 ms steps, up to 300 of them, and stops as soon as the first
               // body arrives.
               Thread.sleep(100);
            }
         } finally {
            // close runs in finally, so the client's threads stop even when the wait or add fails.
            client.close();
         }
         // A single body after close shows that close did not upload the already sent data a
         // second time.
         assertEquals(1, server.received().size());
         String body = new String(Files.readAllBytes(server.received().get(0).toPath()), StandardCharsets.UTF_8);
         assertTrue(body.startsWith("[{\"has_timestamp\":"), body);
         // Each record must appear exactly once in the uploaded JSON.
         assertEquals(1, StringUtils.countMatches(body, "\"@id\":\"vm-1\""), body);
         assertEquals(1, StringUtils.countMatches(body, "\"context_id\":\"event-1\""), body);
         File[] buffered = bufferFolder.toFile().listFiles();
         // An empty buffer folder shows that the uploaded data was removed from the buffer.
         assertEquals(0, buffered.length);
      }
   }

   @Test
   void closeStopsTheThreadsThatSendAndBuffer() throws Exception {
      try (StandInServer server = new StandInServer()) {
         // Counting before the client is built gives a baseline, so threads that already exist do
         // not fail the check.
         long threadsBefore = sendingAndBufferingThreads();
         Collector collector = new Collector(server.collectorId, null);
         PhClient client = PhClientBuilder.createForCustomServer(server.url(), collector)
               .setBufferFolder(bufferFolder.toString())
               .setPayloadAuditPersister(PayloadAuditPersister.NO_AUDIT)
               .build();
         client.add(new Resource("vc.vm", "vm-1"));
         // get() waits until the send has finished, so the upload thread has really run before
         // close.
         client.sendPayload(new PayloadBuilder().add(new Resource("vc.vm", "vm-2")).build(),
               new PayloadEnvelope(collector), "upload-1").get();
         client.close();
         // A finished pool thread may still be alive for a moment after close has returned.
         for (int i = 0; i < 50 && sendingAndBufferingThreads() > threadsBefore; i++) {
            // The count may take up to 50 steps of 100 ms to fall back to the baseline.
            Thread.sleep(100);
         }
         assertEquals(threadsBefore, sendingAndBufferingThreads());
      }
   }

   private static long sendingAndBufferingThreads() {
      // Threads are found by name only: the upload task thread and the aggregation worker threads.
      return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
            .filter(name -> name.equals("ph-url-upload-task") || name.startsWith("aggregation-workerthread-"))
            .count();
   }

   @Test
   void clientForSimpleFileUploadsRefusesToBuffer() {
      PhClient client = PhClientBuilder.createForSimpleFileUploads(UploadServiceBuilder.Environment.TESTING,
            new Collector("simple-uploads", null)).build();
      // add is expected to throw UnsupportedOperationException on this client.
      assertThrows(UnsupportedOperationException.class, () -> client.add(new Resource("vc.vm", "vm-1")));
      client.close();
   }

   @Test
   void clientWithoutCeipConsentSendsNothing() throws Exception {
      try (StandInServer server = new StandInServer()) {
         Collector collector = new Collector(server.collectorId, null);
         PhClient client = PhClientBuilder.createForCustomServer(server.url(), collector)
               .setBufferFolder(bufferFolder.toString())
               .setCeipConfigProvider(() -> false)
               .build();
         Future<?> result = client.sendPayload(new PayloadBuilder().add(new Resource("vc.vm", "vm-1")).build(),
               new PayloadEnvelope(collector), "upload-1");
         // The refusal arrives through the Future: get wraps it in an ExecutionException whose
         // cause is a PhClientException.
         ExecutionException e = assertThrows(ExecutionException.class, result::get);
         assertTrue(e.getCause() instanceof PhClientException, e.toString());
         client.close();
         // The check comes after close, so nothing was sent at close either.
         assertTrue(server.received().isEmpty());
      }
   }
}
