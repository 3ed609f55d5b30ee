/*
 * Collects settings for a PhClient (server URL, collector, audit file, buffering, retries, HTTP
 * pool sizes, proxy and trusted certificates) and turns them into a client. The static factories
 * pick the server URL and call the private constructor, which derives per-collector default audit
 * and buffer paths under a folder based on the temp directory. The fluent setters validate their
 * input and overwrite fields. build() then resolves an audit persister, configures a fresh
 * HttpBuilder, creates the REST client and its retrying executor, and passes everything to
 * PhClientImplInstantiator. The static folder constants are computed once, at class load, from the
 * java.io.tmpdir system property.
 */
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.util.PhValidate;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.extension.AuditFilePayloadExtension;
import com.vmware.ph.extension.ExtensionUtil;
import com.vmware.ph.upload.rest.HttpBuilder;
import com.vmware.ph.upload.rest.JitteringRepeatableInvocationStrategy;
import com.vmware.ph.upload.rest.PhRestClient;
import com.vmware.ph.upload.rest.ProxyAwareHttpExecutor;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.function.Function;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance of this class allows setting custom configuration and eventually creating an instance
 * of {@link com.vmware.ph.client.api.PhClient}.
 *
 * What can be configured is:
 *
 * (a) The configuration of the file for keeping Audit locally. - The configuration includes:
 * 1. The path to the file. By default it is chosen to write under "$TMP/vmware/ceip/" folder.
 * 2. The flag enums whether the behavior is to be rotated or not. By default rotation is enabled.
 * 3. The max size of the Audit file. By default 8Mb.
 * 4. The history count of the Audit file. By default 3.
 *
 * (b) The buffering subsystem - the PH client allows for storing the payloads locally in a buffer
 * folder and sending them out to the VMware's servers, in addition to the Audit features. It has
 * the following configuration:
 * 1. Size of buffered data to trigger upload. By default 5MB.
 * 2. Period of time since the last upload of buffered data to trigger a new upload, even if the
 * buffered data size is not reached. By default it is one week.
 * 3. The folder to store the buffered data for uploading. By default it is $TMP subfolder. There is
 * a separate subfolder for every collector ID.
 *
 */
public class PhClientBuilder implements Cloneable {

   /**
    * System property key read by TempFolderSystemPropertyLoader when the class is loaded.
    */
   static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

   /**
    * Must stay declared above CEIP_FOLDER: static fields initialize in textual order, so if it
    * were placed below, getTempFolderForCeipProgram would find it still null and throw
    * NullPointerException.
    */
   private static TempFolderSystemPropertyLoader tempFolderLoader =
      new TempFolderSystemPropertyLoader();

   /**
    * Evaluated once at class load, so later changes to java.io.tmpdir have no effect; with tmpdir
    * "/tmp" this is "/tmp/vmware/ceip/".
    */
   private static final String CEIP_FOLDER = getTempFolderForCeipProgram();

   /**
    * Both folders end with a separator, so a collector id can be appended directly in the
    * constructor.
    */
   static final String AUDIT_FOLDER = CEIP_FOLDER + "audit" + File.separator;
   static final String BUFFER_FOLDER = CEIP_FOLDER + "buffering" + File.separator;

   static final String AUDIT_FILE_NAME = "sent-to-vmware.txt";

   static final boolean DEFAULT_AUDIT_FILE_ROTATION_ENABLED = true;
   /**
    * 8 * 1024 * 1024 = 8,388,608 bytes.
    */
   static final int DEFAULT_AUDIT_FILE_SIZE_LIMIT_BYTES = 8 * 1024 * 1024;
   static final int DEFAULT_AUDIT_FILE_HISTORY_COUNT = 3;

   // 1Mb is the minimal buffer size.
   private static final long MINIMAL_BUFFER_SIZE_IN_BYTES = 1 * 1024 * 1024;

   /**
    * 5 * 1024 * 1024 = 5,242,880 bytes, which is above the 1,048,576-byte minimum that
    * setBufferSizeInBytes enforces.
    */
   static final long DEFAULT_BUFFER_SIZE_IN_BYTES = 5 * 1024 * 1024;

   /**
    * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; it is computed in int arithmetic, fits below
    * Integer.MAX_VALUE, and is then widened to long.
    */
   static final long DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS = 7 * 24 * 60 * 60 * 1000;

   private static final Logger log = LoggerFactory.getLogger(PhClientBuilder.class);

   private final String phServerUrl;
   private final Collector collector;
   private final PhClientImplInstantiator phClientInstantiator;
   private final ExtensionUtil extensionUtil = ExtensionUtil.getInstance();

   /**
    * Applied to phServerUrl on every build(), so each client gets its own HttpBuilder.
    */
   private final Function<String, HttpBuilder> httpBuilderFactory = HttpBuilder::new;

   /**
    * Consulted only when proxySettings is still null at build time.
    */
   private ProxySettingsProvider proxySettingsProvider = ProxySettingsProvider.NO_PROXY_SETTINGS;
   /**
    * Null means unset; once set, it takes precedence over proxySettingsProvider in build().
    */
   private ProxySettings proxySettings;
   /**
    * Null until a caller sets it or the first build() resolves it through
    * initPayloadAuditPersister; after that the same persister is reused by later builds.
    */
   private PayloadAuditPersister payloadAuditPersister;

   private int maxRetries = 3; // default number of max retries
   /**
    * This value and minJitterDuration feed the JitteringRepeatableInvocationStrategy that build()
    * installs on the executor.
    */
   private Duration maxBackoffDuration = Duration.ofSeconds(64); // default max backoff time
   private Duration minJitterDuration = Duration.ofMillis(500); // default min jittering

   /**
    * These three values have no range checks in their setters and are passed straight to
    * HttpBuilder.
    */
   private int maxConnectionsTotal = 30;
   private int maxConnectionsPerRoute = 10;
   private int connectionTimeout = 60000;

   private AuditFileConfig auditFileConfig;

   // by default the buffer size is 5MB.

   private long bufferSizeInBytes = DEFAULT_BUFFER_SIZE_IN_BYTES;
   private long bufferUploadPeriodMillis = DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS;
   private String bufferFolder;

   /**
    * Stays null unless setAcceptedIssuers was called; while null, build() installs no custom trust
    * managers.
    */
   private KeyStore ks;

   private CeipConfigProvider ceipConfigProvider;

   /**
    * Only createForSimpleFileUploads sets this to false; the flag selects which PhClientImpl
    * constructor the instantiator uses.
    */
   private boolean enableBuffering = true;

   private PhClientBuilder(String phServerUrl,
                           Collector collector)
   {
      // PhValidate rejects null with its own message, then Validate.notEmpty rejects an empty URL.
      PhValidate.notNull(phServerUrl, "phServerUrl");
      Validate.notEmpty(phServerUrl, "The phServerUrl is required");

      PhValidate.notNull(collector, "collector");

      this.phServerUrl = phServerUrl;
      this.collector = collector;
      this.phClientInstantiator = new PhClientImplInstantiator();

      // With tmpdir "/tmp" and collector id "c1", the path is
      // "/tmp/vmware/ceip/audit/c1/sent-to-vmware.txt" and the buffer folder is
      // "/tmp/vmware/ceip/buffering/c1/".
      auditFileConfig = new AuditFileConfig(AUDIT_FOLDER + collector.getCollectorId() +
         File.separator + AUDIT_FILE_NAME, DEFAULT_AUDIT_FILE_ROTATION_ENABLED,
         DEFAULT_AUDIT_FILE_SIZE_LIMIT_BYTES, DEFAULT_AUDIT_FILE_HISTORY_COUNT);
      bufferFolder = BUFFER_FOLDER + collector.getCollectorId() +
         File.separator;

      // The default provider returns true on every call until setCeipConfigProvider replaces it.
      ceipConfigProvider = () -> true;
   }

   public static PhClientBuilder create(UploadServiceBuilder.Environment env,
                                        Collector collector) {
      // A null result is treated as fatal configuration; an empty but non-null URL would instead
      // fail the constructor's notEmpty check.
      String serverUrl = UploadServiceBuilder.getServerUrl(env);

      if (serverUrl == null) {
         throw new PhClientException("The PhClientBuilder is configured with empty serverUrl " +
            "property. This is not programatically recoverable error and the program cannot " +
            "continue. This issue may occur if the configuration file client-config.properties " +
            "is missing from the classpath, or if its content is incorrectly changed. Please " +
            "contact the PH library dev team.");
      }

      return new PhClientBuilder(serverUrl, collector);
   }

   /**
    * Creates a default-configured, non-buffered PhClient, suitable for synchronous upload of files
    * to VMware
    *
    * @param env - VMware environment
    * @param collector - JSON payloads' collector
    *
    * @return a PhClient instance configured to support synchronous uploads of files
    */
   public static PhClientBuilder createForSimpleFileUploads(UploadServiceBuilder.Environment env,
                                                            Collector collector) {
      // setEnableBuffering is private, so this is the only path that disables buffering; the
      // buffer size, period and folder are then not passed to PhClientImpl.
      return create(env, collector).setEnableBuffering(false);
   }

   public static PhClientBuilder createForCustomServer(String serverUrl,
      Collector collector)
   {
      // Skips the environment lookup; the constructor still rejects a null or empty serverUrl.
      return new PhClientBuilder(serverUrl, collector);
   }

   @Deprecated
   public PhClientBuilder setProxyProvider(ProxySettingsProvider proxySettingsProvider) {
      PhValidate.notNull(proxySettingsProvider, "proxySettingsProvider");

      // Has no effect if setProxySettings is also called, because build() prefers explicit
      // settings.
      this.proxySettingsProvider = proxySettingsProvider;

      return this;
   }

   public PhClientBuilder setPayloadAuditPersister(PayloadAuditPersister payloadAuditPersister) {
      PhValidate.notNull(payloadAuditPersister, "payloadAuditPersister");

      this.payloadAuditPersister = payloadAuditPersister;

      return this;
   }

   public PhClientBuilder setProxySettings(ProxySettings proxySettings) {
      PhValidate.notNull(proxySettings, "proxySettings");

      this.proxySettings = proxySettings;

      return this;
   }

   public PhClientBuilder setMaxRetries(int maxRetries) {
      // Zero and negative counts are rejected; 1 is the smallest accepted value.
      Validate.isTrue(maxRetries > 0,
         "The maxRetries argument must be a non-zero, positive integer.");
      this.maxRetries = maxRetries;
      return this;
   }

   public PhClientBuilder setMaxBackoffDuration(Duration maxBackoffDuration) {
      // Duration.ZERO passes the check; a null argument throws NullPointerException at
      // isNegative().
      Validate.isTrue(!maxBackoffDuration.isNegative(),
         "The maxBackoffDuration argument must be a non-negative Duration.");
      this.maxBackoffDuration = maxBackoffDuration;
      return this;
   }

   public PhClientBuilder setMinJitterDuration(Duration minJitterDuration) {
      Validate.isTrue(!minJitterDuration.isNegative(),
         "The minJitterDuration argument must be a non-negative Duration.");
      this.minJitterDuration = minJitterDuration;
      return this;
   }

   public PhClientBuilder setAuditFileConfig(AuditFileConfig config) {
      PhValidate.notNull(config, "config");

      this.auditFileConfig = config;

      return this;
   }

   public PhClientBuilder setBufferSizeInBytes(long bufferSizeInBytes) {
      // For example, 524,288 bytes is rejected, while exactly 1,048,576 bytes is accepted.
      if (bufferSizeInBytes < MINIMAL_BUFFER_SIZE_IN_BYTES) {
         throw new IllegalArgumentException("The buffering API needs at least " +
            MINIMAL_BUFFER_SIZE_IN_BYTES + " bytes of size to function correctly. The provided " +
               "value is lower and as a result the PhClient creation fails. Please provide a " +
               "value that larger or equal to the minimal.");
      }

      this.bufferSizeInBytes = bufferSizeInBytes;

      return this;
   }

   public PhClientBuilder setBufferUploadPeriodMillis(long bufferUploadPeriodMillis) {
      // Only negative values are rejected, so zero is accepted.
      if (bufferUploadPeriodMillis < 0) {
         throw new IllegalArgumentException("bufferUploadPeriodMillis is the period of time in " +
            "milliseconds since the last upload of buffered data, after which another upload " +
            "attempt will be executed. It must be positive, but it is = " +
            bufferUploadPeriodMillis + ". Please pass a positive value.");
      }

      this.bufferUploadPeriodMillis = bufferUploadPeriodMillis;

      return this;
   }

   public PhClientBuilder setBufferFolder(String bufferFolder) {
      // Null, empty and whitespace-only values are rejected; any other value is stored as given,
      // with no separator appended.
      if (StringUtils.isBlank(bufferFolder)) {
         throw new IllegalArgumentException("You are trying to change the default buffer folder, " +
            "but the provided bufferFolder value is blank. The Buffering API cannot work " +
            "without a buffer folder and as a result the PhClient cannot be created. Please " +
            "provide a non-blank value for bufferFolder, or not call this method and use the " +
            "default $TMP subfolder value.");
      }

      this.bufferFolder = bufferFolder;

      return this;
   }

   public PhClientBuilder setMaxConnectionsTotal(int maxConnectionsTotal) {
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   public PhClientBuilder setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   public PhClientBuilder setConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   public PhClientBuilder setCeipConfigProvider(CeipConfigProvider ceipConfigProvider) {
      PhValidate.notNull(ceipConfigProvider, "ceipConfigProvider");

      this.ceipConfigProvider = ceipConfigProvider;

      return this;
   }

   public PhClientBuilder setAcceptedIssuers(X509Certificate[] trustedCertificates) {
      try {
         // In commons-lang3, notEmpty throws NullPointerException for a null array and
         // IllegalArgumentException for an empty one, and noNullElements throws
         // IllegalArgumentException for a null element; the catch turns the NPE into
         // IllegalArgumentException so callers see a single exception type.
         Validate.notEmpty(trustedCertificates);
         Validate.noNullElements(trustedCertificates);
      } catch (final NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      try {

         // Each call builds a new keystore, replacing any certificates from an earlier call
         // instead of adding to them.
         ks = KeyStore.getInstance(KeyStore.getDefaultType());
         // Loading from a null stream initializes an empty in-memory store; this must happen
         // before setCertificateEntry is called.
         ks.load(null, null);
         int cnt = 1;
         for (X509Certificate cert : trustedCertificates) {
            // The running counter keeps aliases unique even when subjects repeat: two certificates
            // from "CN=Root" become "CN=Root_1" and "CN=Root_2" rather than one overwriting the
            // other.
            ks.setCertificateEntry(cert.getSubjectDN().getName() + "_" + cnt++, cert);
         }
      } catch (IOException | GeneralSecurityException e) {
         final String msg = "Exceptions should not possible with the in-memory default KeyStore: "
            + e.getMessage();
         log.error(msg, e);
         // Checked keystore exceptions are rethrown as the unchecked Bug, so the fluent chain
         // needs no throws clause.
         throw new Bug(msg, e);
      }

      return this;
   }

   public PhClient build() {
      log.debug("building PhClientImpl with audit file : " + auditFileConfig.getFilePath());
      log.debug("building PhClientImpl with buffering folder : " + bufferFolder);

      // Resolves the persister before any HTTP objects are built; if a persister is already
      // present, it is left unchanged.
      initPayloadAuditPersister();

      final HttpBuilder builder = httpBuilderFactory.apply(phServerUrl);

      log.debug("building PhClientImpl with ssl CA keystore: {}", ks);

      if (ks != null) {
         try {

            final TrustManagerFactory factory =
               TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The resulting trust managers take their trust anchors from ks, in place of the
            // platform's default trust store.
            factory.init(ks);
            TrustManager[] trustManagers = factory.getTrustManagers();

            builder.withTrustManagers(trustManagers);

         } catch (NoSuchAlgorithmException | KeyStoreException e) {
            final String message = "Initialization of TrustManagerFactory failed because of "
               + e.getMessage() + ". Please, contact the system administrators with this error.";
            log.error(message, e);
            throw new Bug(message, e);
         }
      }

      builder.withMaxConnectionsPerRoute(this.maxConnectionsPerRoute)
         .withMaxRetries(this.maxRetries)
         .withConnectionTimeout(connectionTimeout)
         .withMaxConnectionsTotal(maxConnectionsTotal);

      // Explicit settings take precedence; otherwise the provider is used, which defaults to
      // NO_PROXY_SETTINGS.
      if (proxySettings != null) {
         builder.withProxySettings(proxySettings);
      } else {
         builder.withProxyProvider(proxySettingsProvider);
      }

      // The same REST client is both wrapped by the executor and passed to PhClientImpl, so the
      // two share one underlying client.
      PhRestClient phRestService = builder.build();
      ProxyAwareHttpExecutor httpExecutor = builder.buildExecutor(phRestService);
      // Retries on the executor back off up to maxBackoffDuration, with at least minJitterDuration
      // of jitter.
      httpExecutor.setRepeatableInvocationStrategy(
         new JitteringRepeatableInvocationStrategy(maxBackoffDuration, minJitterDuration));

      // The buffer arguments are always passed here, but the instantiator ignores them when
      // enableBuffering is false.
      return phClientInstantiator.createPhClient(
            payloadAuditPersister,
            collector,
            bufferUploadPeriodMillis,
            bufferSizeInBytes,
            bufferFolder,
            ceipConfigProvider,
            httpExecutor,
            phRestService,
            enableBuffering);
   }

   private void initPayloadAuditPersister() {
      // A persister set through setPayloadAuditPersister always wins, and the extension lookup
      // happens at most once per builder.
      if (payloadAuditPersister == null) {
         AuditFilePayloadExtension auditFilePayloadExtension =
            extensionUtil.loadExtension(AuditFilePayloadExtension.class);

         // When no extension is loaded, auditing falls back to NO_AUDIT and auditFileConfig goes
         // unused.
         if (auditFilePayloadExtension == null) {
            final String msg = "No PayloadAuditExtension loaded. Audit is disabled - using " +
               "PayloadAuditPersister.NO_AUDIT.";
            log.debug(msg);
            payloadAuditPersister = PayloadAuditPersister.NO_AUDIT;
         } else {
            log.debug("PayloadAuditExtension successfully loaded. Setting auditFileConfig to it " +
               "with filePath = {}", auditFileConfig.getFilePath());
            // The extension receives the configured audit file settings and a factory for CDF
            // sequence serializers.
            payloadAuditPersister = auditFilePayloadExtension.getPersister(auditFileConfig,
               CdfSequenceSerializerFactory::createSerializer);
         }
      }
   }

   private PhClientBuilder setEnableBuffering(boolean enableBuffering) {
      this.enableBuffering = enableBuffering;
      return this;
   }

   /**
    * Examples: tmpdir "/tmp" and "/tmp/" both give "/tmp/vmware/ceip/".
    */
   static String getTempFolderForCeipProgram() {
      String baseFolder = tempFolderLoader.getTempFolderSystemProperty();

      // A missing or blank property falls back to the root separator, giving "/vmware/ceip/" on
      // Unix-like systems.
      if (StringUtils.isBlank(baseFolder)) {
         baseFolder = File.separator;
      } else {
         // Adds a trailing separator only when one is missing, so the path never gets a doubled
         // separator.
         if (!baseFolder.endsWith(File.separator)) {
            baseFolder = baseFolder + File.separator;
         }
      }

      return baseFolder + "vmware" + File.separator + "ceip" + File.separator;
   }

   /**
    * Chooses between the buffered and the non-buffered PhClientImpl constructor based on
    * enableBuffering.
    */
   static class PhClientImplInstantiator {
      public PhClientImpl createPhClient(PayloadAuditPersister persister,
             Collector collector,
             long bufferUploadPeriodMillis,
             long bufferSizeInBytes,
             String bufferFolder,
             CeipConfigProvider ceipConfigProvider,
             ProxyAwareHttpExecutor httpExecutor,
             PhRestClient phRestClient,
             boolean enableBuffering) {
         PhClientImpl phClient;
         if (enableBuffering) {
            phClient = new PhClientImpl(
                  persister,
                  collector,
                  bufferUploadPeriodMillis,
                  bufferSizeInBytes,
                  bufferFolder,
                  ceipConfigProvider,
                  httpExecutor,
                  phRestClient);
         } else {
            phClient = new PhClientImpl(
                  persister,
                  collector,
                  ceipConfigProvider,
                  httpExecutor,
                  phRestClient);
         }

         return phClient;
      }

   }

   /**
    * Resolves the name against PhClientBuilder's class loader; getResourceAsStream returns null
    * when the resource is not found.
    */
   static class InputStreamLoader {
      public InputStream load(String fileName) {
         ClassLoader classLoader = PhClientBuilder.class.getClassLoader();

         return classLoader.getResourceAsStream(fileName);
      }
   }

   /**
    * Wraps System.getProperty, which returns null when java.io.tmpdir is unset;
    * getTempFolderForCeipProgram handles that case as blank.
    */
   static class TempFolderSystemPropertyLoader {
      public String getTempFolderSystemProperty() {
         return System.getProperty(JAVA_IO_TMPDIR);
      }
   }

}
