/*
 * Command-line driver that reads a command name and '-option value' pairs, builds a client
 * configured with server, retries, audit, trusted certificates and proxy, and then runs one
 * action. The actions print the library version, upload a file, upload a generated payload, fetch
 * a manifest, or feed generated records into a buffering client. main hands the arguments to
 * execute, which dispatches on args[0] and returns whether the action succeeded; main turns that
 * into exit status 0 or 2. Every option lookup rescans the raw array through getOptionValue, so
 * options may come in any order after the command. The file upload and manifest commands can run
 * the same call concurrently on one shared client through executeInParallel, and they wait on the
 * returned futures before the client is closed.
 */
package com.vmware.ph;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadBuilder;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.Resource.KeyValue;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.client.common.extensions.ps.AutodiscoveredProxySettingsProvider;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a command line tool to upload files.
 */
public class ConsoleApp {
   /**
    * Option summary shared by the example messages; -storepass is read by createBuilder but is not
    * listed here.
    */
   private static final String COMMON_PARAMS = "-c <collector ID> [-i <instance ID>] [-h <api server url with context path>] "
         + "[-retries <max retries>] [-da <disable audit file persistence, true|false - default is false>] "
         + "[-parallel_tasks <number>] " + "[-keystore <path to the keystrore file>] [-proxyServer <proxyServer>]\n"
         + "#Note that if you pass more than 1 parallel_tasks the upload_id for each one of them will be auto generated! \n" +
         		" <proxyServer> should be specified in the format <schema>://<hostname>:<port> . Schema should be either http or https.";
   
   /**
    * Command names matched exactly, case-sensitively, against args[0] in execute.
    */
   private static final String GET_MANIFEST_COMMAND = "get-manifest";
   private static final String UPLOAD_COMMAND = "upload";
   private static final String UPLOAD_CDF_COMMAND = "upload-cdf";
   private static final String UPLOAD_CDF_BIG_PAYLOAD_COMMAND = "upload-cdf-big";
   private static final String BUFFERING_SMALL_COMMAND = "buffering-small";
   private static final String BUFFERING_BIG_COMMAND = "buffering-big";
   private static final String VERSION_COMMAND = "version";
   
   /**
    * Per-command usage examples appended to help output when validation of that command's options
    * fails.
    */
   private static final String UPLOAD_EXAMPLE_MESSAGE = 
         "Example: " + UPLOAD_COMMAND + " -f < file name> -u <upload ID> " + COMMON_PARAMS;
   private static final String GET_MANIFEST_EXAMPLE_MESSAGE = 
         "Example: " + GET_MANIFEST_COMMAND + " " + COMMON_PARAMS;
   
   /**
    * The generic usage text that printHelpMessage appends to every error prefix; it names only the
    * upload, get-manifest and version commands.
    */
   private static final String TOOL_USAGE_MESSAGE =
         "\nUsage: \njava -jar ph-api-client-all.jar <command> [options [parameters]]\n" +
         "commands: " + UPLOAD_COMMAND + ", " + GET_MANIFEST_COMMAND + ", " + VERSION_COMMAND;
   
   /**
    * Exceptions from execute propagate out of main uncaught, so only a returned result maps to
    * exit status 0 (success) or 2 (failure).
    */
   public static void main(String[] args) throws Exception {
      boolean successful = execute(args);
      System.exit(successful ? 0 : 2);
   }
   
   /**
    * Dispatches on the first argument and returns true only when the chosen action reports
    * success; it prints a final "succeeded" or "failed" line for every named command, including
    * unknown ones.
    */
   static boolean execute(String[] args) throws Exception {
      if (args.length == 0) {
         printHelpMessage("Incorrect usage! \n");
         return false;
      }
      
      String command = args[0];
      
      boolean successful = false;
      switch (command) {
         case VERSION_COMMAND:
            System.out.println("PhoneHome client lib version \"" + LibVersion.getFullVersion() + "\"");
            successful = true;
            break;
            
         case UPLOAD_COMMAND:
            // Needs the command plus at least two more arguments, i.e. one option and its value,
            // before doUpload validates the individual options.
            if (args.length < 3) {
               printHelpMessage("Incorrect usage of " + UPLOAD_COMMAND + ":\n" + 
                     UPLOAD_EXAMPLE_MESSAGE + "\n");
               return false;
            }
            
            successful = doUpload(args);
            break;
            
         case UPLOAD_CDF_COMMAND:
            System.out.println("Uploading static CDF data.");
            successful = doCdfUpload(args, false);
            break;
         case UPLOAD_CDF_BIG_PAYLOAD_COMMAND:
            System.out.println("Uploading static CDF data with size = 140MB.");
            successful = doCdfUpload(args, true);
            break;

         // A null manifest means either the collector ID was missing or no client was built, so
         // success stays false.
         case GET_MANIFEST_COMMAND:
            String manifest = doGetManifest(args);
            if (manifest == null) {
               break;
            } else {
               successful = true;
               // Only the first 1000 characters of the manifest are shown; abbreviate replaces the
               // tail with an ellipsis.
               System.out.println("Manifest:[[[" + StringUtils.abbreviate(manifest, 1000) + "]]]");
            }
            break;
         case BUFFERING_SMALL_COMMAND:
            System.out.println("Starting buffering of small amount of data - one Resource and one FreeFormData.");
            doBuffering(args, false);
            // Buffering commands count as successful whenever doBuffering returns without
            // throwing.
            successful = true;
            break;
         case BUFFERING_BIG_COMMAND:
            System.out.println("Starting buffering of big amount of data - many Resource and FreeFormData objects.");
            doBuffering(args, true);
            successful = true;
            break;
            
         // Unknown commands fall through with success still false, so the "failed" line is also
         // printed.
         default:
            printHelpMessage("Unknown command! " + command + "\n");
      }
      
      if (!successful) {
         System.out.println("\n" + command + " failed!");
      }
      else {
         System.out.println("\n" + command + " succeeded!");
      }
      
      return successful;
   }
   
   /**
    * Builds a client with a shortened buffer upload period and hands it to a producer that adds
    * generated records; the client is not explicitly closed here.
    */
   private static void doBuffering(final String[] args, boolean bigAmountOfData) throws Exception {
      String collectorId = getOptionValue("-c", args);
      String instanceId = getOptionValue("-i", args);
      PhClientBuilder builder = createBuilder(args, new Collector(collectorId, instanceId));

      // The 20000 ms buffer upload period is shorter than the 180 s wait in bufferBig, so that
      // wait spans several periods.
      builder.setBufferUploadPeriodMillis(20000L);
      final PhClient client = builder.build();

      if(bigAmountOfData) {
         // A size of 5 gives 50 iterations in bufferBig.
         bufferBig(client, 5);
      } else {
         bufferSmall(client);
      }
   }

   /**
    * Adds one large Resource and one large FreeFormData from a separate thread, then keeps the
    * process alive briefly so the client can act on what it buffered.
    */
   private static void bufferSmall(final PhClient client) throws InterruptedException {
      Thread eventHandler = new Thread(new Runnable() {
         public void run() {
            Resource r = generateResource();
            System.out.println("Adding one Resource");
            client.add(r);
            
            FreeFormData ffd = generateFreeFormData();
            System.out.println("Adding one FreeFormData");
            client.add(ffd);
         }

      });
      eventHandler.start();
      
      // join makes sure both records have been added before the 5 s wait starts.
      eventHandler.join();
      Thread.sleep(5000);
   }

   /**
    * Adds bufferSizeInMBs * 10 pairs of records from a separate thread at one pair every 500 ms,
    * then waits 180 s before returning.
    */
   private static void bufferBig(final PhClient client, int bufferSizeInMBs) throws InterruptedException {
      // With bufferSizeInMBs = 5 this is 50 iterations, so 100 records are added over about 25 s.
      final int eventsCount = bufferSizeInMBs * 10;
      Thread eventHandler = new Thread(new Runnable() {
         public void run() {
            for (int i = 0; i < eventsCount; i++) {
               Resource r = generateResource();
               client.add(r);
               
               FreeFormData ffd = generateFreeFormData();
               client.add(ffd);
               
               // An interrupt only prints a message and the loop continues with the next pair.
               try {
                  Thread.sleep(500);
               } catch (InterruptedException e) {
                  System.out.println("You have pretty bad luck - take a break :) ...");
               }
            }
         }

      });
      eventHandler.start();
      
      eventHandler.join();
      // The 180 s pause follows the join, so the total run is about 25 s of adding plus 180 s of
      // waiting.
      Thread.sleep(180000);
   }
   
   /**
    * Builds a FreeFormData record of 1300 primitive values, used to make buffered data large.
    */
   private static FreeFormData generateFreeFormData() {
      AnyPrimitive[] values = new AnyPrimitive[1300];
      for (int i = 0; i < 1300; i++) {
         // Even indexes hold the index as a number and odd indexes hold a fixed string, giving 650
         // numbers and 650 strings.
         if (i % 2 == 0) {
            values[i] = new AnyPrimitive(i);
         }
         else {
            values[i] = new AnyPrimitive("fd79286d-169d-486a-bdb6-371db7944ec9");
         }
      }
      
      return new FreeFormData("event", "16d84a4d-1734-4832-a9e3-26f75107a4e8", values);
   }

   /**
    * Builds a Resource with 1200 attributes and one relation, used to make buffered data large.
    */
   private static Resource generateResource() {
      KeyValue[] attributes = new KeyValue[1200];
      // Attribute names run from vm.attribute_0 to vm.attribute_1199, and all of them share the
      // same string value.
      for (int i = 0; i < 1200; i++) {
         attributes[i] = new KeyValue("vm.attribute_" + i, 
                                      new AnyPrimitive("a67179a2-e18f-4905-a706-3e451f1ecd0a"));
      }

      RelatedResource[] relations = new RelatedResource[] {
         new RelatedResource("vm.on_host", "a67179a2-e18f-4905-a706-3e451f1ecd0a")
      };
      
      return new Resource("vc.vm", "b2d9c708-6495-4a86-bf0a-a31cc5163fcb", attributes, relations);
   }
   
   /**
    * Requires -c and -u, builds a payload of two linked resources (optionally padded with many
    * more) and sends it, blocking until the send future completes.
    */
   private static boolean doCdfUpload(String[] args, boolean bigPayload) throws Exception {
      String collectorId = getOptionValue("-c", args);
      if (StringUtils.isBlank(collectorId)) {
         printHelpMessage("A collector ID must be specified.\n");
         return false;
      }
      
      String uploadId = getOptionValue("-u", args);
      if (StringUtils.isBlank(uploadId)) {
         printHelpMessage("An upload ID must be specified.\n");
         return false;
      }
      
      String instanceId = getOptionValue("-i", args);

      Collector collector = new Collector(collectorId, instanceId);
   
      PayloadBuilder builder = new PayloadBuilder();

      // The vm resource carries one numeric attribute and a relation whose target ID matches the
      // host resource added next.
      KeyValue[] attributes = new KeyValue[] {
            new KeyValue("vm.memory_size", new AnyPrimitive(20000000000L)),
      };
      RelatedResource[] relations = new RelatedResource[] {
            new RelatedResource("vm.on_host", "22222222-e956-40f5-8681-a6945c03db92")
      };
      
      builder.add(new Resource("vc.vm", "b2d9c708-6495-4a86-bf0a-a31cc5163fcb", attributes, relations));
      builder.add(new Resource("vc.host", "22222222-e956-40f5-8681-a6945c03db92", null, null));

      // The big variant adds 1,700,000 more host resources with IDs "0-e956-…" through
      // "1699999-e956-…", all built in memory before sending.
      if(bigPayload) {
         for (int i = 0; i < 1700000; i++) {
            builder.add(new Resource("vc.host", i + "-e956-40f5-8681-a6945c03db92", null, null));
         }
      }
      Payload payload = builder.build();
      PayloadEnvelope envelope = new PayloadEnvelope(collector);
      
      // The client is closed when the block exits, which happens only after the send future is
      // done or has failed.
      try (PhClient client = buildClient(args)) {
         Future<?> result = client.sendPayload(payload, envelope, uploadId);
         System.out.print("Uploading");
         while (!result.isDone()) {
            try {
               System.out.print(".");
               // get returns as soon as the send completes; after 10 s it throws TimeoutException,
               // which prints another dot and loops again.
               result.get(10, TimeUnit.SECONDS);
            }
            catch (TimeoutException e) {
               // keep waiting until the upload completes
            }
         }
      }
      catch (Exception e) {
         // Catches failures from building the client, from sending, and the ExecutionException
         // that get throws when the send fails; all of them return false.
         e.printStackTrace();
         return false;
      }

      return true;
   }
   
   /**
    * Requires -c and returns the manifest from the first of the parallel fetches, or null when the
    * collector ID is missing or no client was built.
    */
   private static String doGetManifest(String[] args) throws Exception {
      final String collectorId = getOptionValue("-c", args);
      if (StringUtils.isBlank(collectorId)) {
         printHelpMessage("A collector ID must be specified.\n" + GET_MANIFEST_EXAMPLE_MESSAGE + "\n");
         return null;
      }
      
      final String instanceId = getOptionValue("-i", args);

      // try-with-resources closes the client once the first task's result has been taken.
      try (PhClient client = buildClient(args)) {
         if (client == null) {
            return null;
         }

         // An invalid -parallel_tasks value throws NumberFormatException here, which escapes to
         // execute and main.
         int parallelTasks = getParallelExecutionsNumber(args);

         Future<String>[] results = executeInParallel(parallelTasks, new Callable<String>() {
            public String call() throws Exception {
               return client.getManifest(collectorId, instanceId);
            }
         });

         // get blocks until the first task completes, and it rethrows that task's failure wrapped
         // in an ExecutionException; the other tasks' results are not read.
         return results[0].get();
      }
   }

   /**
    * Requires -f, -c and -u, uploads the file once per parallel task over one shared client, and
    * succeeds only if every task reports true.
    */
   private static boolean doUpload(String[] args) throws Exception {
      final String fileName = getOptionValue("-f", args);
      if (StringUtils.isBlank(fileName)) {
         printHelpMessage("A file name must be specified.\n" + UPLOAD_EXAMPLE_MESSAGE + "\n");
         return false;
      }

      final String collectorId = getOptionValue("-c", args);
      if (StringUtils.isBlank(collectorId)) {
         printHelpMessage("A collector ID must be specified.\n" + UPLOAD_EXAMPLE_MESSAGE + "\n");
         return false;
      }
      
      final String uploadId = getOptionValue("-u", args);
      if (StringUtils.isBlank(uploadId)) {
         printHelpMessage("An upload ID must be specified.\n" + UPLOAD_EXAMPLE_MESSAGE + "\n");
         return false;
      }
      
      final String instanceId = getOptionValue("-i", args);

      final int parallelTasks = getParallelExecutionsNumber(args);

      // try-with-resources closes the client once every task's result has been taken.
      try (PhClient client = buildClient(args)) {
         Future<Boolean>[] results = executeInParallel(parallelTasks, new Callable<Boolean>() {
            public Boolean call() throws Exception {
               String localUploadId = uploadId;
               // With more than one task, each call generates its own 32-character hex upload ID
               // (a random UUID with the dashes removed), so the -u value is used only for a
               // single task.
               if(parallelTasks > 1) {
                  localUploadId = UUID.randomUUID().toString().replace("-", "");
               }
               // A missing file or a failed upload makes the task return false rather than throw.
               return client == null ? false : ConsoleApp.uploadFile(client, fileName, collectorId, instanceId, localUploadId); 
            }
         });

         boolean successful = true;
         for (int j = 0; j < results.length; j++) {
            // Each get blocks until its task finishes; a task that threw makes get throw an
            // ExecutionException, which ends the method with an exception instead of false.
            successful &= results[j].get();
         }
         return successful;
      }
   }
   
   /**
    * Submits the same task parallelTasks times to a fresh thread pool and returns the futures in
    * submission order after waiting for completion.
    */
   private static <T> Future<T>[] executeInParallel(int parallelTasks, Callable<T> task) throws InterruptedException, ExecutionException {
      // A cached pool starts a new thread whenever no idle one exists, so all tasks can run at the
      // same time.
      ExecutorService service = Executors.newCachedThreadPool();
      
      long start = System.currentTimeMillis();

      @SuppressWarnings("unchecked")
      Future<T>[] results = new Future[parallelTasks]; 
      for (int i = 0; i < parallelTasks; i++ ) {
         results[i] = service.submit(task);
      }
      // shutdown stops new submissions but lets the already submitted tasks finish.
      service.shutdown();
      // Waits at most 5 minutes; tasks still running after that keep running, and callers block on
      // their futures instead.
      service.awaitTermination(5, TimeUnit.MINUTES);
      
      long end = System.currentTimeMillis();
      // The elapsed time covers the wait above, so it is capped near 300 s even if some tasks are
      // still running.
      System.out.println("Time taken to complete all " + parallelTasks + " executions = " + (end - start) / 1000.0 + "sec");
      
      return results;
   }

   /**
    * Parses -parallel_tasks, defaulting to 1 when it is absent or blank, and rejects zero,
    * negatives and non-numbers.
    */
   private static int getParallelExecutionsNumber(String[] args) {
      String parallelTasksOption = getOptionValue("-parallel_tasks", args);
      if(parallelTasksOption == null || parallelTasksOption.trim().equals("")) {
         parallelTasksOption = "1";
      }
      int parallelTasks = 0;
      try {
         parallelTasks = Integer.parseInt(parallelTasksOption);
         // Throwing here routes "0" or "-3" through the same message-and-rethrow path as text such
         // as "abc".
         if(parallelTasks < 1) {
            throw new NumberFormatException("The '-parallel_tasks' must be a positive integer.");
         }
      } catch (NumberFormatException nfe) {
         System.out.println("The '-parallel_tasks' allowed values are only positive integer nubers.");
         // The exception is rethrown after the message, so the caller aborts instead of falling
         // back to a default.
         throw nfe;
      }
      return parallelTasks;
   }

   /**
    * Uploads one file and blocks until the upload future completes, returning false for a missing
    * file or any failure.
    */
   private static boolean uploadFile(PhClient client, String fileName, String collectorId, String instanceId, String uploadId) throws IOException {
      File fileToUpload = new File(fileName);
      if (!fileToUpload.exists()) {
         printHelpMessage("The file '" + fileToUpload.getAbsolutePath() + "' doesn't exist!\n");
         return false;
      }
   
      boolean result = false;
      try {
         // result is set true before waiting; any exception from starting the upload or from get
         // (other than a timeout) resets it to false.
         Future<?> operationResult = client.upload(collectorId, instanceId, uploadId, fileToUpload);
         result = true;
         System.out.print("Uploading");
         // Prints one dot per 10 s wait, the same polling scheme used by doCdfUpload.
         while (!operationResult.isDone()) {
            try {
               System.out.print(".");
               operationResult.get(10, TimeUnit.SECONDS);
            }
            catch (TimeoutException e) {
               // keep waiting until the upload completes
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         result = false;
      }
   
      return result;
   }
   
   /**
    * Builds a client for the collector given by -c and -i using createBuilder's settings; a null
    * builder yields a null client.
    */
   private static PhClient buildClient(String[] args) throws Exception {
      String collectorId = getOptionValue("-c", args);
      String instanceId = getOptionValue("-i", args);

      PhClientBuilder builder = createBuilder(args, new Collector(collectorId, instanceId));
      
      if (builder == null) {
         return null;
      }
      
      return builder.build();
   }

   /**
    * Picks the server from -h or from the bundled test configuration, then applies optional
    * retries, audit, trusted certificates and proxy settings in that order.
    */
   private static PhClientBuilder createBuilder(String[] args, Collector collector) throws Exception {
      PhClientBuilder builder;
      String serverUrl = getOptionValue("-h", args);
      if (!StringUtils.isBlank(serverUrl)) {
         builder = PhClientBuilder.createForCustomServer(serverUrl, collector);
      }
      else {
         // serverUrl is also needed later to build the proxy discovery URI when no -proxyServer is
         // given, so it is loaded even though create takes only the environment.
         serverUrl = loadTestServerUrl();
         builder = PhClientBuilder.create(UploadServiceBuilder.Environment.TESTING, collector);
      }
   
      String retriesString = getOptionValue("-retries", args); 
      if (!StringUtils.isBlank(retriesString)) {
         try {
            int retries = Integer.parseInt(retriesString);
            // A non-numeric -retries value prints help and a stack trace but does not stop the
            // build; the builder keeps its own default.
            builder.setMaxRetries(retries);
         }
         catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            printHelpMessage("Incorrect usage of " + UPLOAD_COMMAND + ":\n" + 
                  UPLOAD_EXAMPLE_MESSAGE + "\n");
         }
      }
      
      // parseBoolean is true only for "true", ignoring case, so a missing -da (null) or any other
      // value keeps auditing on.
      boolean disableAudit = Boolean.parseBoolean(getOptionValue("-da", args));
      if (disableAudit) {
         builder.setPayloadAuditPersister(PayloadAuditPersister.NO_AUDIT);
      }
      
      String keystorePath = getOptionValue("-keystore", args);
      if (keystorePath != null) {
         String storePass = getOptionValue("-storepass", args);
         // Without -storepass the keystore is opened with an empty password.
         if (storePass == null) {
            storePass = "";
         }
         setCertificatesFromKeystore(builder, keystorePath, storePass);
      }
      
      String proxyServer = getOptionValue("-proxyServer", args);
      if(StringUtils.isEmpty(proxyServer)) {
          URI uri = URI.create(serverUrl + "server_time");
          builder.setProxyProvider(new AutodiscoveredProxySettingsProvider(AutodiscoveredProxySettingsProvider.MINIMAL_FRESH_PERIOD, uri));
          System.out.println("There's no explicitly specified proxyServer, that's why AutodiscoveredProxySettingsProvider was configured. "
              + "This provider uses the following URL for proxy verification: " + uri.toString());
      }
      else {
          System.out.println("found proxyServer: "+proxyServer);
          URI proxyServerUri = URI.create(proxyServer);
          ProxySettings ps = new ProxySettings(proxyServerUri.getScheme(), proxyServerUri.getHost(), proxyServerUri.getPort(), null, null);
          builder.setProxySettings(ps);
          System.out.println(String.format("A proxy server %s was found and configured.", ps));
      }
      return builder;
   }

   /**
    * Loads a keystore of the platform default type and hands the certificate of every alias to the
    * builder as accepted issuers.
    */
   private static void setCertificatesFromKeystore(PhClientBuilder builder, String keystorePath, String storePass)
         throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(new FileInputStream(keystorePath), storePass.toCharArray());
      Enumeration<String> aliases = keyStore.aliases();
      List<X509Certificate> certList = new ArrayList<X509Certificate>();
      while (aliases.hasMoreElements()) {
         String alias = aliases.nextElement();
         // The cast assumes every entry's certificate is an X.509 one; any other type throws
         // ClassCastException.
         X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
         certList.add(certificate);
      }
      builder.setAcceptedIssuers(certList.toArray(new X509Certificate[certList.size()]));
   }

   /**
    * Returns the index just after the first occurrence of option, or -1 when it is absent.
    */
   static int getOptionValuePosition(String option, String[] args) {
      int pos = -1;
      // The scan stops before the last element, so an option given last with no value counts as
      // absent: in {"upload","-f","a.txt","-c"}, "-f" gives 2 and "-c" gives -1.
      for (int i = 0; i < args.length - 1; i++) {
         if (option.equals(args[i])) {
            pos = i + 1;
            break;
         }
      }
      return pos;
   }

   static String getOptionValue(String option, String[] args) {
      int pos = getOptionValuePosition(option, args);
      // The next argument is returned as-is, even if it is another option name, so "-c -i" makes
      // the collector ID "-i".
      return pos >=0 ? args[pos] : null;
   }

   private static void printHelpMessage(String prefixMessage) {
      System.out.println(prefixMessage + TOOL_USAGE_MESSAGE);
   }

   /**
    * Reads the test server URL from client-config.properties on the classpath and throws
    * PhClientException if it is not there.
    */
   protected static String loadTestServerUrl() throws IOException {
      try (InputStream inp = ConsoleApp.class.getClassLoader().getResourceAsStream("client-config.properties")) {
         Properties props = new Properties();
         // A missing resource leaves props empty, so the property lookup returns null and the
         // exception below is thrown.
         if (inp != null) {
            props.load(inp);
         }
         String serverUrl = props.getProperty("ph-test-server.url");

         if (serverUrl == null) {
            throw new PhClientException("ConsoleApp is configured with empty "
                  + "serverUrl property. This is not programatically recoverable error and the "
                  + "program cannot continue. This issue may occur if the configuration file "
                  + "client-config.properties is missing from the classpath, or if its content "
                  + "is incorrectly changed. Please contact the PH library dev team.");
         }
         return serverUrl;
      }
   }
}
