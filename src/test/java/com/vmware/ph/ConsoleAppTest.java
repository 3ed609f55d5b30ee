/*
 * Drives ConsoleApp.execute as the command line would, against a StandInServer on localhost. Each
 * test checks the text the command printed, the request bodies the server recorded, or the audit
 * file. run swaps System.out for a buffer on each call, so a test reads the text of its latest run
 * from the output field. Each server is closed by try-with-resources at the end of its block.
 */
package com.vmware.ph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ph.exceptions.collector.InvalidCollectorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleAppTest {

   /**
    * JUnit makes a fresh folder for each test and deletes it afterwards; it holds the upload file
    * and the keystore.
    */
   @TempDir
   Path tempDir;

   /**
    * Overwritten by every run, so each assertion on it must come before the next run.
    */
   private String output;

   /**
    * Runs the command as main does, keeping what it prints in output.
    */
   private boolean run(String... args) throws Exception {
      PrintStream originalOut = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      try {
         return ConsoleApp.execute(args);
      } finally {
         // Restored in finally, so a command that throws, as in the failure tests, does not leave
         // System.out redirected for later tests; output is still filled.
         System.setOut(originalOut);
         output = printed.toString("UTF-8");
         // Echoes the captured text to the real console so the test log still shows it.
         originalOut.print(output);
      }
   }

   @Test
   void versionPrintsTheBuildsVersion() throws Exception {
      assertTrue(run("version"));
      // expectedVersion is a system property of the test run; version must print it in double
      // quotes.
      assertTrue(output.contains("version \"" + System.getProperty("expectedVersion") + "\""), output);
   }

   @Test
   void noCommandOrAnUnknownOnePrintsTheUsageAndFails() throws Exception {
      assertFalse(run());
      assertTrue(output.contains("Usage:"), output);
      assertFalse(run("unknown-command", "-c", "x"));
      assertTrue(output.contains("Unknown command! unknown-command"), output);
   }

   @Test
   void uploadDeliversTheFileByteForByteOncePerParallelTask() throws Exception {
      byte[] content = new byte[300_000];
      // The fixed seed gives the same 300,000 bytes on every run, so a failure can be repeated.
      new Random(7).nextBytes(content);
      File file = Files.write(tempDir.resolve("data.bin"), content).toFile();
      try (StandInServer server = new StandInServer()) {
         assertTrue(run("upload", "-f", file.getPath(), "-c", server.collectorId, "-u", "u1", "-h", server.url()));
         assertEquals(1, server.received().size());
         assertArrayEquals(content, Files.readAllBytes(server.received().get(0).toPath()));

         assertTrue(run("upload", "-f", file.getPath(), "-c", server.collectorId, "-u", "u1", "-h", server.url(),
               "-parallel_tasks", "3"));
         // The count adds up on the same server: 1 body from the first upload plus 3 from three
         // parallel tasks gives 4, and each must equal the file.
         assertEquals(4, server.received().size());
         for (File body : server.received()) {
            assertArrayEquals(content, Files.readAllBytes(body.toPath()));
         }
      }
   }

   @Test
   void uploadWithoutAFileOrAnOptionSaysWhyAndFails() throws Exception {
      String missing = tempDir.resolve("missing.bin").toString();
      assertFalse(run("upload", "-f", missing, "-c", "c", "-u", "u", "-h", "http://localhost:1/"));
      assertTrue(output.contains("doesn't exist!"), output);
      // Each of the next calls leaves out one of -f, -c and -u and expects the message that names
      // it.
      assertFalse(run("upload", "-c", "c", "-u", "u"));
      assertTrue(output.contains("A file name must be specified."), output);
      assertFalse(run("upload", "-f", missing, "-u", "u"));
      assertTrue(output.contains("A collector ID must be specified."), output);
      assertFalse(run("upload", "-f", missing, "-c", "c"));
      assertTrue(output.contains("An upload ID must be specified."), output);
   }

   @Test
   void uploadCdfSendsTheEnvelopeAndBothResourcesAndAuditsThem() throws Exception {
      try (StandInServer server = new StandInServer()) {
         assertTrue(run("upload-cdf", "-c", server.collectorId, "-u", "u1", "-h", server.url()));
         List<File> received = server.received();
         assertEquals(1, received.size());
         String body = new String(Files.readAllBytes(received.get(0).toPath()), StandardCharsets.UTF_8);
         // The body must be one JSON array of objects, holding the envelope, the resource with
         // this id and a vc.host resource.
         assertTrue(body.startsWith("[{") && body.endsWith("}]"), body);
         assertTrue(body.contains("\"@type\":\"envelope\""), body);
         assertTrue(body.contains("\"@id\":\"b2d9c708-6495-4a86-bf0a-a31cc5163fcb\""), body);
         assertTrue(body.contains("\"@type\":\"vc.host\""), body);

         String audit = new String(Files.readAllBytes(auditFile(server.collectorId)), StandardCharsets.UTF_8);
         // 20000000000 is beyond the int range, so it must appear in full in the audited JSON.
         assertTrue(audit.contains("\"vm.memory_size\":20000000000"), audit);
      }
      try (StandInServer server = new StandInServer()) {
         // With -da true the upload still arrives, but no audit file may exist for that collector.
         assertTrue(run("upload-cdf", "-c", server.collectorId, "-u", "u1", "-h", server.url(), "-da", "true"));
         assertEquals(1, server.received().size());
         assertFalse(Files.exists(auditFile(server.collectorId)));
      }
   }

   private static Path auditFile(String collectorId) {
      // The test expects the audit file at this path under java.io.tmpdir, in a folder named after
      // the collector.
      return Paths.get(System.getProperty("java.io.tmpdir"), "vmware", "ceip", "audit", collectorId,
            "sent-to-vmware.txt.0");
   }

   @Test
   void uploadCdfBigDeliversAllItsResources() throws Exception {
      try (StandInServer server = new StandInServer()) {
         assertTrue(run("upload-cdf-big", "-c", server.collectorId, "-u", "u1", "-h", server.url(), "-da", "true"));
         assertEquals(1, server.received().size());
         try (Stream<String> lines = Files.lines(server.received().get(0).toPath())) {
            // Counts the lines that carry a vc. type; 1,700,002 of them must arrive in the single
            // body.
            assertEquals(1_700_002, lines.filter(line -> line.contains("\"@type\":\"vc.")).count());
         }
      }
   }

   @Test
   void getManifestPrintsTheCollectorsManifest() throws Exception {
      try (StandInServer server = new StandInServer()) {
         assertTrue(run("get-manifest", "-c", server.collectorId, "-h", server.url()));
         // The manifest must be printed inside three pairs of brackets after Manifest:.
         assertTrue(output.contains("Manifest:[[[" + server.manifest + "]]]"), output);
      }
   }

   @Test
   void getManifestOfAnUnknownCollectorFailsWithTheServersMessage() throws Exception {
      try (StandInServer server = new StandInServer()) {
         // The server's failure must reach the caller as the cause of the ExecutionException that
         // execute throws, with the server's message kept.
         ExecutionException e = assertThrows(ExecutionException.class,
               () -> run("get-manifest", "-c", "unknown", "-h", server.url(), "-retries", "1"));
         assertTrue(e.getCause() instanceof InvalidCollectorException, e.toString());
         assertEquals("Unknown collector: unknown", e.getCause().getMessage());
      }
   }

   @Test
   void httpsServerIsTrustedOnlyThroughTheKeystore() throws Exception {
      File keystore = tempDir.resolve("stand-in.p12").toFile();
      // keytool of the running JDK writes a PKCS12 keystore with a self-signed RSA key for
      // CN=localhost; the SAN entry lets host name checks for localhost pass.
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
            "-storepass", "secret").inheritIO().start();
      // Exit code 0 means the keystore is written before the server reads it.
      assertEquals(0, keytool.waitFor());
      try (StandInServer server = new StandInServer(keystore, "secret")) {
         // The server was given the keystore, so only the scheme of its url is switched.
         String httpsUrl = server.url().replace("http:", "https:");
         // Passing the same keystore lets the client accept the self-signed certificate.
         assertTrue(run("get-manifest", "-c", server.collectorId, "-h", httpsUrl,
               "-keystore", keystore.getPath(), "-storepass", "secret"));
         assertTrue(output.contains(server.manifest), output);

         // Without -keystore the certificate is not trusted, and an SSLHandshakeException must
         // appear somewhere in the cause chain.
         ExecutionException e = assertThrows(ExecutionException.class,
               () -> run("get-manifest", "-c", server.collectorId, "-h", httpsUrl, "-retries", "1"));
         assertTrue(ExceptionUtils.indexOfType(e, SSLHandshakeException.class) >= 0, e.toString());
      }
   }
}
