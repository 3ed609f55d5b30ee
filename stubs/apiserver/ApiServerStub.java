/*
 * STAND-IN for the api server, which cannot be had here. It is no part of the library: it serves
 * the five requests that the client makes, under any base path, so that the commands and the tests
 * can run against this machine.
 *
 * - A collector is known when <data>/<collectorId>/manifest exists. Requests for any other
 *   collector are answered with 500 and a ServiceException body of type InvalidCollector.
 * - GET manifest answers the collector's manifest file.
 * - POST send keeps the body (gunzipped when it is gzip-encoded) as one file per request in
 *   <data>/<collectorId>/received/.
 * - POST upload_request answers 201 with the registered upload, or 409 for an uploadId that was
 *   already registered since the stand-in started.
 * - GET server_time answers the stand-in's clock in milliseconds.
 *
 * Run from the repository root:
 *   java stubs/apiserver/ApiServerStub.java [-port 8089] [-data stubs/data]
 *        [-keystore <PKCS12 file> -storepass <password>]
 * With -keystore it serves https with the key in that store.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServerStub {

   private final File dataFolder;
   private final HttpServer server;
   private final Set<String> uploadIds = ConcurrentHashMap.newKeySet();
   private final AtomicLong requestCount = new AtomicLong();

   /**
    * Starts serving on the port (0 picks a free one); https when a keystore is given.
    */
   public ApiServerStub(int port, File dataFolder, File keystore, String storePass) throws Exception {
      this.dataFolder = dataFolder;
      InetSocketAddress address = new InetSocketAddress(port);
      if (keystore == null) {
         server = HttpServer.create(address, 0);
      } else {
         char[] password = storePass.toCharArray();
         KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagers.init(java.security.KeyStore.getInstance(keystore, password), password);
         SSLContext sslContext = SSLContext.getInstance("TLS");
         sslContext.init(keyManagers.getKeyManagers(), null, null);
         HttpsServer httpsServer = HttpsServer.create(address, 0);
         httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
         server = httpsServer;
      }
      server.createContext("/", this::handle);
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
      ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
   }

   public static void main(String[] args) throws Exception {
      Map<String, String> options = new HashMap<>();
      for (int i = 0; i + 1 < args.length; i += 2) {
         options.put(args[i], args[i + 1]);
      }
      String keystore = options.get("-keystore");
      ApiServerStub stub = new ApiServerStub(Integer.parseInt(options.getOrDefault("-port", "8089")),
            new File(options.getOrDefault("-data", "stubs/data")),
            keystore == null ? null : new File(keystore), options.getOrDefault("-storepass", ""));
      System.out.println("Api server stand-in serving " + (keystore == null ? "http" : "https")
            + "://localhost:" + stub.getPort() + "/<any base path>/ from " + stub.dataFolder.getAbsolutePath());
   }

   private void handle(HttpExchange exchange) throws IOException {
      try {
         String path = exchange.getRequestURI().getPath();
         String request = path.substring(path.lastIndexOf('/') + 1);
         Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
         if (request.equals("server_time")) {
            respond(exchange, 200, Long.toString(System.currentTimeMillis()));
            return;
         }
         if (!request.equals("manifest") && !request.equals("send") && !request.equals("upload_request")) {
            respond(exchange, 404, "No such request: " + path);
            return;
         }
         String collectorId = query.get("collectorId");
         File collectorFolder = new File(dataFolder, String.valueOf(collectorId));
         File manifest = new File(collectorFolder, "manifest");
         if (collectorId == null || !manifest.isFile()) {
            respond(exchange, 500, "{\"exceptionType\":\"InvalidCollector\",\"message\":"
                  + jsonString("Unknown collector: " + collectorId) + "}");
            return;
         }
         switch (request) {
            case "manifest":
               respond(exchange, 200, new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
               break;
            case "send":
               keepBody(exchange, new File(collectorFolder, "received"));
               respond(exchange, 200, "");
               break;
            default:
               String uploadId = query.get("uploadId");
               if (!uploadIds.add(collectorId + "/" + uploadId)) {
                  respond(exchange, 409, "The uploadId " + uploadId + " is already registered.");
                  return;
               }
               respond(exchange, 201, "{\"collectorId\":" + jsonString(collectorId) + ",\"uploadId\":"
                     + jsonString(uploadId) + ",\"size\":" + Long.parseLong(query.get("size")) + "}");
         }
      } catch (Exception e) {
         if (exchange.getResponseCode() < 0) {
            respond(exchange, 400, "The request failed: " + e);
         }
      } finally {
         exchange.close();
      }
   }

   private void keepBody(HttpExchange exchange, File folder) throws IOException {
      Files.createDirectories(folder.toPath());
      File target = new File(folder, System.currentTimeMillis() + "-" + requestCount.incrementAndGet() + ".body");
      InputStream body = exchange.getRequestBody();
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
         body = new GZIPInputStream(body);
      }
      Files.copy(body, target.toPath());
   }

   private static void respond(HttpExchange exchange, int status, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   private static Map<String, String> parseQuery(String rawQuery) {
      Map<String, String> result = new HashMap<>();
      if (rawQuery != null) {
         for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), value);
         }
      }
      return result;
   }

   private static String jsonString(String text) {
      return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
   }
}
