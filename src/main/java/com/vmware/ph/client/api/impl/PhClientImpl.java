package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Id;
import com.vmware.ph.client.api.commondataformat.Nullable;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.AuditFileWritingFailedException;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.impl.aggregation.Aggregator;
import com.vmware.ph.client.api.impl.aggregation.AggregatorFactory;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.rest.PhRestClient;
import com.vmware.ph.upload.rest.ProxyAwareHttpExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a client for the PhoneHome endpoint. Thread safe.
 */
@ThreadSafe
class PhClientImpl implements PhClient {
   
   private static final String SIMPLE_CLASS_NAME = PhClientImpl.class.getSimpleName();
   private static Logger log = LoggerFactory.getLogger(PhClientImpl.class);
   
   /**
    * This is how many serialized bytes the serializer can get ahead of the HTTP reader before it
    * blocks.
    */
   private final static int UPLOAD_PIPE_BUFFER_SIZE = 8192;

   private final ExecutorService payloadSerializationTaskExecutor;
   private final ExecutorService aggregationTasksExecutor;
   private final ExecutorService sendExecutor;
   private final PayloadSerializer serializer;
   private final PayloadAuditPersister payloadAuditPersister;
   private final CeipConfigProvider ceipConfigProvider;
   private final Aggregator aggregator;
   private final ProxyAwareHttpExecutor httpExecutor;
   private final PhRestClient phRestClient;
   private final ProxyAwareHttpExecutor manifestHttpExecutor;
   
   /**
    * Creates an instance of PhClientImpl with the default serializer and aggregator factory.
    *
    * @param payloadAuditPersister
    *       The persister used to make the audit trail of the CDF records created in this JVM.
    * @param collector The collector for which the client is initialized
    * @param bufferUploadPeriodMillis
    *       The period, in milliseconds, for which CDF data is buffered before upload.
    * @param bufferSizeInBytes
    *       The target size in bytes of the buffered CDF data.
    * @param bufferFolder
    *       The folder used to store the buffered data.
    * @param ceipConfigProvider The provider of the CEIP configuration - used to check
    *          whether CEIP is enabled (the user has provided CEIP consent).
    * @param httpExecutor The HTTP executor that is responsible for sending the data as
    *          well as downloading the manifest.
    * @param phRestClient A client for PhoneHome's REST API.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
         Collector collector,
         long bufferUploadPeriodMillis,
         long bufferSizeInBytes,
         String bufferFolder,
         CeipConfigProvider ceipConfigProvider,
         ProxyAwareHttpExecutor httpExecutor,
         PhRestClient phRestClient) {
      // A null manifest executor makes getManifest use httpExecutor.
      this(payloadAuditPersister,
            new PayloadSerializer(),
            collector,
            bufferUploadPeriodMillis,
            bufferSizeInBytes,
            bufferFolder,
            AggregatorFactory.getInstance(),
            ceipConfigProvider,
            httpExecutor,
            null,
            phRestClient);
   }
   
   /**
    * Creates an instance of PhClientImpl with the default serializer and aggregator factory.
    *
    * @param payloadAuditPersister
    *       The persister used to make the audit trail of the CDF records created in this JVM.
    * @param collector The collector for which the client is initialized
    * @param bufferUploadPeriodMillis
    *       The period, in milliseconds, for which CDF data is buffered before upload.
    * @param bufferSizeInBytes
    *       The target size in bytes of the buffered CDF data.
    * @param bufferFolder
    *       The folder used to store the buffered data.
    * @param ceipConfigProvider The provider of the CEIP configuration - used to check
    *          whether CEIP is enabled (the user has provided CEIP consent).
    * @param httpExecutor The HTTP executor that is responsible for sending the data.
    * @param manifestHttpExecutor The HTTP client, which is responsible for downloading the
    *          manifest.
    * @param phRestClient A client for PhoneHome's REST API.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
         Collector collector,
         long bufferUploadPeriodMillis,
         long bufferSizeInBytes,
         String bufferFolder,
         CeipConfigProvider ceipConfigProvider,
         ProxyAwareHttpExecutor httpExecutor,
         ProxyAwareHttpExecutor manifestHttpExecutor,
         PhRestClient phRestClient) {
      this(payloadAuditPersister,
            new PayloadSerializer(),
            collector,
            bufferUploadPeriodMillis,
            bufferSizeInBytes,
            bufferFolder,
            AggregatorFactory.getInstance(),
            ceipConfigProvider,
            httpExecutor,
            manifestHttpExecutor,
            phRestClient);
   }

   /**
    * Call this constructor to disable buffering of the PhClient.
    *
    * @param payloadAuditPersister
    *       The persister used to make the audit trail of the CDF records created in this JVM.
    * @param collector
    *       Not used.
    * @param ceipConfigProvider The provider of the CEIP configuration - used to check
    *          whether CEIP is enabled (the user has provided CEIP consent).
    * @param httpExecutor The HTTP executor used to execute HTTP requests (for uploading the data
    *          and downloading the manifest).
    * @param phRestClient A client for PhoneHome's REST API.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
         Collector collector,
         CeipConfigProvider ceipConfigProvider,
         ProxyAwareHttpExecutor httpExecutor,
         PhRestClient phRestClient) {
      // With no manifest executor given, getManifest falls back to httpExecutor.
      this(payloadAuditPersister, collector, ceipConfigProvider, httpExecutor, null, phRestClient);
   }
   
   /**
    * Call this constructor to disable buffering of the PhClient.
    *
    * @param payloadAuditPersister If not null - all payloads that are supplied for upload will be
    *       persisted using this persister.
    * @param collector Not used.
    * @param ceipConfigProvider The provider of the CEIP configuration - used to check
    *          whether CEIP is enabled (the user has provided CEIP consent).
    * @param httpExecutor The HTTP executor that is responsible for sending the data.
    * @param manifestHttpExecutor The HTTP client, which is responsible for downloading the
    *          manifest.
    * @param phRestClient A client for PhoneHome's REST API.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
         Collector collector,
         CeipConfigProvider ceipConfigProvider,
         ProxyAwareHttpExecutor httpExecutor,
         ProxyAwareHttpExecutor manifestHttpExecutor,
         PhRestClient phRestClient) {
      // A null aggregator factory turns buffering off: aggregator stays null, collector and buffer
      // settings are ignored, and add() throws UnsupportedOperationException.
      this(payloadAuditPersister,
            new PayloadSerializer(),
            null,
            0,
            0,
            null,
            null,
            ceipConfigProvider,
            httpExecutor,
            manifestHttpExecutor,
            phRestClient);
   }

   PhClientImpl(PayloadAuditPersister payloadAuditPersister,
         PayloadSerializer serializer,
         Collector collector,
         long bufferUploadPeriodMillis,
         long bufferSizeInBytes,
         String bufferFolder,
         AggregatorFactory aggregatorFactory,
         CeipConfigProvider ceipConfigProvider,
         ProxyAwareHttpExecutor httpExecutor,
         PhRestClient phRestClient) {
      this(payloadAuditPersister, serializer, collector, bufferUploadPeriodMillis,
            bufferSizeInBytes, bufferFolder, aggregatorFactory, ceipConfigProvider, httpExecutor,
            null, phRestClient);
   }
   
   PhClientImpl(PayloadAuditPersister payloadAuditPersister,
         PayloadSerializer serializer,
         Collector collector,
         long bufferUploadPeriodMillis,
         long bufferSizeInBytes,
         String bufferFolder,
         AggregatorFactory aggregatorFactory,
         CeipConfigProvider ceipConfigProvider,
         ProxyAwareHttpExecutor httpExecutor,
         ProxyAwareHttpExecutor manifestHttpExecutor,
         PhRestClient phRestClient) {
      this.payloadAuditPersister = payloadAuditPersister;
      this.serializer = serializer;
      this.ceipConfigProvider = ceipConfigProvider;
      if (aggregatorFactory != null) {
         // The bound method reference is evaluated here, so a null httpExecutor throws
         // NullPointerException at construction when buffering is on. A non-null collector is also
         // required on this path.
         this.aggregator = aggregatorFactory.getAggregator(collector.getCollectorId(),
               collector.getCollectorInstanceId(),
               bufferUploadPeriodMillis,
               bufferSizeInBytes,
               bufferFolder,
               payloadAuditPersister,
               ceipConfigProvider,
               phRestClient,
               httpExecutor::tryToRefreshProxySettings);
      } else {
         this.aggregator = null;
      }
      this.aggregationTasksExecutor = initAggregatorExecutorService();
      this.payloadSerializationTaskExecutor =
            singleThreadServiceWithNamedThread("ph-payload-serialization-task");
      // One thread runs uploads, so queued sends go out one at a time in submission order.
      this.sendExecutor =
            singleThreadServiceWithNamedThread("ph-url-upload-task");
      this.httpExecutor = httpExecutor;
      this.manifestHttpExecutor = manifestHttpExecutor;
      this.phRestClient = phRestClient;
   }

   private ExecutorService singleThreadServiceWithNamedThread(String threadName) {
      // The namingPattern has no %d, so the single worker gets exactly this name. Daemon threads
      // do not keep the JVM alive.
      ThreadFactory factory = new BasicThreadFactory.Builder().namingPattern(threadName).daemon(true).build();
      return Executors.newSingleThreadExecutor(factory);
   }

   private ExecutorService initAggregatorExecutorService() {
      // Ten daemon workers run buffering tasks, so add() calls may run concurrently against the
      // aggregator.
      ThreadFactory factory = new BasicThreadFactory.Builder().namingPattern("aggregation-workerthread-%d").daemon(true).build();
      return Executors.newFixedThreadPool(10, factory);
   }

   @Override
   public Future<?> upload(String collectorId,
         String instanceId,
         String uploadId,
         URL fileToUpload) {
      try {
         Validate.notEmpty(collectorId);
         Validate.notEmpty(uploadId);
         Validate.notNull(fileToUpload);
      } catch (NullPointerException npe) {
         // Validate.notNull throws NullPointerException, and notEmpty throws it on null. Both are
         // rethrown as IllegalArgumentException so that every bad argument surfaces as one type.
         // instanceId may be null.
         throw new IllegalArgumentException(npe);
      }
      
      log.debug("Entering {}.upload() with arguments: collectorId={}, instanceId={},"
            + " uploadId={}, fileToUpload={}",
            SIMPLE_CLASS_NAME,
            collectorId,
            instanceId,
            uploadId,
            fileToUpload);
      Callable<Void> asyncAction = () -> {
         // The inner action is what gets retried. Each attempt reopens the connection, so the
         // stream restarts from the first byte. The outer action runs on sendExecutor.
         ProxyAwareHttpExecutor.PhCallable<Void> action = () -> {
            long size;
            InputStream stream;
            try {
               URLConnection conn = fileToUpload.openConnection();
               // This is -1 when the length is unknown, and it is passed to send unchanged.
               size = conn.getContentLengthLong();
               stream = conn.getInputStream();
            } catch (IOException e) {
               throw new ConnectionException(e);
            }

            phRestClient.send(collectorId, instanceId, stream, size, false);

            return null;
         };
         
         try {
            this.httpExecutor.executeWithRetry("send", action);
         } catch (ConnectionException e) {
            throw new PhClientConnectionException(e);
         }
         return null;
      };
      try {
         // CEIP is checked when the call is made. A task already queued still runs if consent is
         // withdrawn later.
         if (!ceipConfigProvider.isCeipEnabled()) {
            return getCeipDisabledFuture();
         }
         return sendExecutor.submit(asyncAction);
      } finally {
         log.debug("Exiting {}.upload() with arguments: collectorId={}, instanceId={},"
               + " uploadId={}, fileToUpload={}",
               SIMPLE_CLASS_NAME,
               collectorId,
               instanceId,
               uploadId,
               fileToUpload);
      }
   }

   @Override
   public Future<?> upload(String collectorId,
                        @Nullable String instanceId,
                        String uploadId, File fileToUpload) {
      try {
         Validate.notNull(fileToUpload);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      URL url;
      try {
         url = fileToUpload.toURI().toURL();
      } catch (MalformedURLException e) {
         // URIs returned by File.toURI() are guaranteed to be valid URLs, so this should
         // never be triggered.
         throw new Bug("URIs returned by File.toURI() are guaranteed to be valid URLs.", e);
      }
      // collectorId and uploadId are validated by the URL overload.
      return upload(collectorId, instanceId, uploadId, url);
   }

   @Override
   public String getManifest(String collectorId, String instanceId)
         throws PhClientConnectionException {
      try {
         Validate.notEmpty(collectorId);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      
      log.debug("Entering {}.getManifest() with arguments: collectorId={}, instanceId={}",
            SIMPLE_CLASS_NAME,
            collectorId,
            instanceId);
      try {
         // Without a dedicated manifest executor, manifests go through the upload executor. The
         // call blocks the caller's thread while retries run.
         ProxyAwareHttpExecutor executor =
               this.manifestHttpExecutor != null ? this.manifestHttpExecutor : this.httpExecutor;
         return executor.executeWithRetry("manifest", () -> this.phRestClient.getManifest(collectorId, instanceId));
      } finally {
         log.debug("Exiting {}.getManifest() with arguments: collectorId={}, instanceId={}",
               SIMPLE_CLASS_NAME,
               collectorId,
               instanceId);
      }
   }

   @Override
   public Future<?> sendPayload(Payload payload,
         PayloadEnvelope envelope,
         @Governed.Format @Id.Scope.Universe String uploadId) {
      try {
         Validate.notNull(payload);
         // A payload must have at least one Resource or FreeFormData. A NullPointerException from
         // these getters is also turned into IllegalArgumentException below.
         if (payload.getResources().size() == 0 && payload.getFreeforms().size() == 0) {
            throw new IllegalArgumentException(
                  "The payload to be uploaded must have at least one Resource or FreeFormData");
         }
         Validate.notNull(envelope);
         Validate.notNull(envelope.getCollector());
         Validate.notNull(envelope.getCollector().getCollectorId());
         Validate.notEmpty(uploadId);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      Future<?> result;
      // CEIP is checked once, when the call is made, not when the queued upload runs.
      if (ceipConfigProvider.isCeipEnabled()) {
         // The audit write and the size calculation run on the caller's thread. An audit failure
         // throws AuditFileWritingFailedException, and then no upload is scheduled. With CEIP off,
         // nothing is persisted.
         persistPayloadInAuditFile(payload, envelope, uploadId);
         // The payload is serialized twice, here to measure it and later to stream it. The
         // declared size is only right if both passes produce the same bytes, so payload and
         // envelope must not change after sendPayload is called.
         long sizeInBytes = calculateUploadSizeInBytes(payload, envelope, uploadId);
         // @formatter:off
         Callable<Void> asyncAction = () -> {
            uploadPayload(payload, envelope, uploadId, sizeInBytes);
            return null;
         };
         // @formatter:on
         result = this.sendExecutor.submit(asyncAction);
      } else {
         result = getCeipDisabledFuture();
      }
      return result;
   }
   
   private Future<?> getCeipDisabledFuture() {
      // The future is already failed, so get() throws ExecutionException wrapping
      // PhClientException. No task is queued.
      CompletableFuture<?> result = new CompletableFuture<>();
      String msg = "sendPayload will not upload any data - " + getCeipDisabledMessage();
      log.debug(msg);
      result.completeExceptionally(new PhClientException(msg));
      return result;
   }

   private String getCeipDisabledMessage() {
      return "Customer Experience Improvement Program (CEIP) is not enabled. As a result the data "
            + "will not be uploaded. The isCeipEnabled call was executed against "
            + CeipConfigProvider.class.getSimpleName() + "=" + this.ceipConfigProvider
            + " You can enable data upload by agreeing to CEIP consent (or by configuring another "
            + CeipConfigProvider.class.getSimpleName() + ".";
   }

   @Override
   public void add(CdfAble... cdf) {
      // A null varargs array makes Arrays.asList throw NullPointerException. The list is a view of
      // the caller's array, and the array is read later on an aggregation thread.
      List<CdfAble> list = Arrays.asList(cdf);
      add(list);
   }

   @Override
   public void add(Collection<? extends CdfAble> cdf) {
      // Those exceptions are not async
      if (this.aggregator == null) {
         throw new UnsupportedOperationException(
               "This instance of PhClientImpl has been created with disabled buffering of uploads. "
                     + "Thus the add() method is not supported.");
      } else if (!ceipConfigProvider.isCeipEnabled()) {
         // Unlike sendPayload, a CEIP-disabled add returns quietly, with no exception and no
         // failed future.
         String msg = "Data will not be added in the buffer - "
               + getCeipDisabledMessage();
         System.out.println(msg);
         log.debug(msg);
         return;
      }

      log.trace("Submitting a task for buffering of a CDF-ables {}", cdf);

      // Null check of the collection itself; null elements are rejected below.
      cdf.getClass();
      
      // All elements are checked before anything is submitted, so a null element rejects the whole
      // batch and nothing from it is buffered.
      for(CdfAble c : cdf) {
         if (null == c) {
            throw new NullPointerException("Null values for " + CdfAble.class.getSimpleName() +
                                           " is not accepted.");
         }
      }

      // The caller's collection is not copied. It is iterated later on one of ten pool threads, so
      // it must not change after add returns. Separate add calls may reach the aggregator in any
      // order and at the same time.
      this.aggregationTasksExecutor.submit(() -> {
         try {
            // If one element fails, forEach stops. Elements already added stay buffered and the
            // rest of the batch is dropped. The failure is only logged, never returned to the
            // caller.
            cdf.stream().forEach(this.aggregator::add);
         } catch (RuntimeException e) {
            String msg = "Buffering operation failed. If this error persists, this means "
                  + "that the buffering feature is not working and no data will be buffered and uploaded. "
                  + "For more information see the message of the underlying exception. "
                  + "Please contact the PhoneHome team. ";
            log.error(msg, e);
         }
      });
   }

   private void persistPayloadInAuditFile(Payload payload,
         PayloadEnvelope envelope,
         String uploadId) {
      // The original payload is persisted synchronously, before the upload is scheduled.
      if (this.payloadAuditPersister != null) {
         try {
            this.payloadAuditPersister.persistPayload(payload);
         } catch (IOException e) {
            log.error("IO Exception during persistance of a payload for uploadId = " + uploadId, e);
            throw new AuditFileWritingFailedException(e);
         }
      }
   }

   private void uploadPayload(Payload payload, PayloadEnvelope envelope, String uploadId, long sizeInBytes) throws PhClientConnectionException {
      // A new pipe and a new serialization task are made on every attempt, because
      // executeWithRetry may call this action again and a pipe can be read only once.
      ProxyAwareHttpExecutor.PhCallable<Void> action = () -> {
         PipedOutputStream os = new PipedOutputStream();
         PipedInputStream is = new PipedInputStream(UPLOAD_PIPE_BUFFER_SIZE);
         try {
            is.connect(os);
         } catch (IOException e1) {
            throw new Bug("Impossible since piped streams are used correctly");
         }

         // The serializer must run on a thread other than the one reading the pipe. Once
         // UPLOAD_PIPE_BUFFER_SIZE bytes are unread, the writer blocks until send reads, so doing
         // both on one thread would hang.
         this.payloadSerializationTaskExecutor.submit(() -> {
            serializePayload(payload, envelope, os);
         });

         String collectorId = envelope.getCollector().getCollectorId();
         String instanceId = envelope.getCollector().getCollectorInstanceId();

         this.phRestClient.send(collectorId, instanceId, is, sizeInBytes, true);

         return null;
      };
      
      try {
         this.httpExecutor.executeWithRetry("send-payload", action);
      } catch (ConnectionException e) {
         throw new PhClientConnectionException(e);
      }
   }

   long calculateUploadSizeInBytes(Payload payload, PayloadEnvelope envelope, String uploadId) {
      // Bytes are counted and thrown away. Because serializePayload wraps the stream in GZIP, the
      // count is the compressed length, which is what send receives as the size.
      CountingOutputStream stream = new CountingOutputStream(new NullOutputStream());
      serializePayload(payload, envelope, stream);
      long result = stream.getByteCount();
      log.trace("Upload size for uploadId = {} is {}", uploadId, result);
      return result;
   }

   void serializePayload(Payload payload, PayloadEnvelope envelope, OutputStream os) {
      try {
         // Closing the GZIP stream also closes os, which writes the GZIP trailer and, for a pipe,
         // gives the reader its end of stream. Without the close, the count would miss the trailer
         // and the upload would never see its end.
         try (OutputStream gzipOut = new GZIPOutputStream(os)){
            log.trace(Thread.currentThread().getName() + " start payload serialization.");
            this.serializer.serialize(payload, envelope, CdfSequenceSerializerFactory.createSerializer(gzipOut));
            log.trace(Thread.currentThread().getName() + " end payload serialization.");
         }
      } catch (IOException e) {
         throw new Bug("IO Exception during in-memory serialization of payload must be a bug.", e);
      }
   }

   @Override
   public void close() {

      log.trace("Entering " + SIMPLE_CLASS_NAME + ".close()");

      try {
         shutdownExecutorService(this.sendExecutor);
         shutdownExecutorService(this.payloadSerializationTaskExecutor);
         shutdownExecutorService(this.aggregationTasksExecutor);

         if (this.aggregator != null) {
            this.aggregator.close();
         }
         
         this.phRestClient.close();
      } finally {
         log.trace("Exiting " + SIMPLE_CLASS_NAME + ".close()");
      }
   }

   private void shutdownExecutorService(ExecutorService executorService) {
      // shutdownNow interrupts running tasks, such as a serializer blocked on a full pipe. The
      // wait below is capped at two seconds.
      executorService.shutdownNow();
      try {
         // An interrupt here is logged rather than rethrown, so close() still goes on to close the
         // aggregator and REST client.
         executorService.awaitTermination(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         log.warn("There was an error while closing the PhClient - an executor service was not shutdown. "
               + "The upload operations are not affected, but potential system resources may not be freed. "
               + "Swallowing - nothing we can do.", e);
      }
   }
}
