/*
 * Runs ProxyUploadApp and ConsoleApp as separate java processes against a StandInServer and checks
 * what they print and what the server stores. Each child process uses the test JVM's own java
 * binary and classpath. runToEnd drains the child's merged output, waits for the exit, then checks
 * the exit code. The first test runs one-shot commands that each start their own proxy on port
 * 12387. The second starts a long-lived proxy process, polls until that port accepts connections,
 * and then reaches the server through the proxy, once with -proxyServer and once found through
 * http_proxy.
 */
package com.vmware.ph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * Runs ProxyUploadApp and ConsoleApp in their own JVMs, as their users do.
 */
class ProxyUploadAppTest {

   /**
    * The second test polls port 12387 with waitUntilListening, so this address and that port
    * number must stay in step.
    */
   private static final String PROXY = "http://localhost:12387";

   private static ProcessBuilder java(String mainClass, String... args) {
      // Using java.home and java.class.path makes the child run on the same JVM with the same
      // classes as the test.
      List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), mainClass));
      command.addAll(Arrays.asList(args));
      // stderr is merged into stdout, so runToEnd sees error output in the single stream it reads.
      return new ProcessBuilder(command).redirectErrorStream(true);
   }

   /**
    * @return what the process printed, once it has ended with the expected exit code
    */
   private static String runToEnd(ProcessBuilder builder, int expectedExitCode) throws Exception {
      Process process = builder.start();
      String output;
      // The whole output is read before waitFor, so a child that prints a lot cannot block on a
      // full pipe while the test waits for it to exit.
      try (InputStream in = process.getInputStream()) {
         output = IOUtils.toString(in, StandardCharsets.UTF_8);
      }
      // waitFor returns false if the process is still running after two minutes, and that fails
      // the test.
      assertTrue(process.waitFor(2, TimeUnit.MINUTES));
      System.out.print(output);
      // The printed output is the failure message, so a wrong exit code shows what the child
      // wrote.
      assertEquals(expectedExitCode, process.exitValue(), output);
      return output;
   }

   @Test
   void commandGoesThroughTheProxyThatItStarts() throws Exception {
      // The collector id is percent-encoded in the query, which the proxy must forward unchanged.
      try (StandInServer server = new StandInServer("collector &" + UUID.randomUUID(), null, null)) {
         String output = runToEnd(java(ProxyUploadApp.class.getName(), "get-manifest", "-c", server.collectorId,
               "-h", server.url(), "-proxyServer", PROXY), 0);
         // StandInServer writes {"manifest":"<collectorId>"}, so finding it also shows that the id
         // with its space and ampersand reached the server intact.
         assertTrue(output.contains("Manifest:[[[" + server.manifest + "]]]"), output);

         runToEnd(java(ProxyUploadApp.class.getName(), "upload-cdf", "-c", server.collectorId, "-u", "u1",
               "-h", server.url(), "-proxyServer", PROXY, "-da", "true"), 0);
         // The server keeps one file per POST send, so exactly one file means the upload went out
         // once.
         assertEquals(1, server.received().size());
      }
   }

   @Test
   void startedProxyServesCommandsUntilStopped() throws Exception {
      try (StandInServer server = new StandInServer()) {
         // Inheriting the output means nobody has to drain this long-lived process's pipe.
         Process proxy = java(ProxyUploadApp.class.getName(), "start-proxy", "-h", server.url())
               .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
         try {
            waitUntilListening(12387);
            // The .example name does not resolve, so the test expects the commands to succeed only
            // through the proxy.
            String onlyThroughProxy = "http://unresolvable-api.example:" + server.port() + "/api/v1/";

            String output = runToEnd(java(ConsoleApp.class.getName(), "get-manifest", "-c", server.collectorId,
                  "-h", onlyThroughProxy, "-proxyServer", PROXY), 0);
            assertTrue(output.contains(server.manifest), output);

            // Without -proxyServer, autodiscovery finds the proxy in http_proxy once the first
            // attempt has failed.
            ProcessBuilder discovering = java(ConsoleApp.class.getName(), "get-manifest", "-c", server.collectorId,
                  "-h", onlyThroughProxy);
            Map<String, String> environment = discovering.environment();
            // Every inherited *_proxy variable is dropped, whatever its case, so the http_proxy
            // set next is the only proxy setting the child sees.
            environment.keySet().removeIf(name -> name.toLowerCase().endsWith("_proxy"));
            environment.put("http_proxy", PROXY);
            output = runToEnd(discovering, 0);
            assertTrue(output.contains(server.manifest), output);

            // The proxy must still be running after serving both commands.
            assertTrue(proxy.isAlive());
         } finally {
            // The bounded wait after destroy keeps the proxy process from outliving the test and
            // the server that the enclosing try closes.
            proxy.destroy();
            proxy.waitFor(30, TimeUnit.SECONDS);
         }
      }
   }

   private static void waitUntilListening(int port) throws InterruptedException {
      // 300 attempts of 100 ms each give the proxy about 30 seconds to start listening.
      for (int i = 0; i < 300; i++) {
         try (Socket socket = new Socket("localhost", port)) {
            // A successful connect is enough, and try-with-resources closes the probe socket at
            // once.
            return;
         } catch (IOException e) {
            Thread.sleep(100);
         }
      }
      throw new AssertionError("Nothing listens on port " + port);
   }
}
