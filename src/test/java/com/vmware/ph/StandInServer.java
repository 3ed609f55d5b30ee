/*
 * Wraps ApiServerStub for a single test. The constructor first creates a temporary data folder
 * that holds <collectorId>/manifest, so the stub knows exactly that collector, and then starts the
 * stub on port 0. url() and port() report the port the stub picked. received() reads the bodies
 * the stub stored for POST send. close() stops the stub and then deletes the folder.
 */
package com.vmware.ph;

import apiserver.ApiServerStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Runs the api server stand-in of stubs/ on a free port for one test, with a data folder of its own
 * that knows one new collector.
 */
public class StandInServer implements AutoCloseable {
   public final String collectorId;
   public final String manifest;
   private final File dataFolder;
   private final ApiServerStub stub;

   public StandInServer() throws Exception {
      this(null, null);
   }

   public StandInServer(File keystore, String storePass) throws Exception {
      this("collector-" + UUID.randomUUID(), keystore, storePass);
   }

   public StandInServer(String collectorId, File keystore, String storePass) throws Exception {
      this.collectorId = collectorId;
      // The manifest contains the collector id, so each instance's manifest is different.
      manifest = "{\"manifest\":\"" + collectorId + "\"}";
      dataFolder = Files.createTempDirectory("stand-in").toFile();
      Path collectorFolder = Files.createDirectories(dataFolder.toPath().resolve(collectorId));
      Files.write(collectorFolder.resolve("manifest"), manifest.getBytes("UTF-8"));
      // Port 0 lets the stub choose a free port. A null keystore serves plain http.
      stub = new ApiServerStub(0, dataFolder, keystore, storePass);
   }

   public String url() {
      return "http://localhost:" + stub.getPort() + "/api/v1/";
   }

   public int port() {
      return stub.getPort();
   }

   /**
    * The bodies that the stand-in kept for the collector, oldest first.
    */
   public List<File> received() {
      File[] files = new File(dataFolder, collectorId + "/received").listFiles();
      // listFiles gives null while no send has created the received folder, and that becomes an
      // empty list.
      List<File> result = new ArrayList<>(files == null ? Arrays.asList() : Arrays.asList(files));
      result.sort((a, b) -> Long.compare(requestNumber(a), requestNumber(b)));
      return result;
   }

   private static long requestNumber(File body) {
      String name = body.getName();
      // The stub names bodies <millis>-<counter>.body, and the counter lies between the first '-'
      // and the first '.'; for example "12-10.body" gives 10. Sorting numerically puts 9 before
      // 10, which a name sort would not.
      return Long.parseLong(name.substring(name.indexOf('-') + 1, name.indexOf('.')));
   }

   @Override
   public void close() throws IOException {
      // The stub is stopped first, so no request can write into the folder while it is being
      // deleted.
      stub.stop();
      FileUtils.deleteDirectory(dataFolder);
   }
}
