/*
 * Creates and caches one Aggregator per collectorId for the whole Java process. Each one is backed
 * by a rotating file buffer in its own folder and a DataProcessorImpl that audits and serializes
 * data. getAggregator first validates the arguments against the static cache: a known collectorId
 * must come with exactly the same instanceId, upload period, buffer size and folder, while a new
 * one must not reuse a folder held by another collector. Only after validation passes is a new
 * Aggregator built and stored, so a rejected call leaves the cache unchanged. Buffer file headers
 * come from the serialized PayloadEnvelope for the collector and instance ids.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.impl.aggregation.RotatingFileBuffer.HeaderProvider;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.rest.PhRestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class AggregatorFactory {
   /**
    * Created eagerly when the class loads, and the constructor is private, so this is the only
    * instance and the synchronized getAggregator always locks the same monitor.
    */
   private static AggregatorFactory theInstance = new AggregatorFactory();

   /**
    * Static and keyed by collectorId. It is read and written only from code reached through
    * getAggregator, so every access happens under the singleton's lock. No code here removes
    * entries.
    */
   private static Map<String, AggregatorData> aggregatorsCache = new HashMap<>();

   private final BufferFactory bufferFactory = new BufferFactory();

   private AggregatorFactory() {
   }

   public static AggregatorFactory getInstance() {
      return theInstance;
   }

   /**
    * Returns the cached Aggregator for collectorId, creating it on the first call. A later call
    * with the same collectorId and matching parameters gets the very same object. Its persister,
    * CEIP provider, REST client and proxy action arguments are not compared and are ignored once
    * an entry exists. Mismatched parameters throw PhClientException, while a blank id or folder,
    * or a non-positive period or size, is rejected before anything is created.
    */
   public synchronized Aggregator getAggregator(String collectorId, String instanceId, long uploadPeriodMillis,
         long bufferSizeInBytes, String bufferFolder, PayloadAuditPersister payloadAuditPersister,
         CeipConfigProvider ceipConfigProvider, PhRestClient restClient,
         Runnable refreshProxySettingsAction) {

      validateParameters(collectorId, instanceId, uploadPeriodMillis, bufferSizeInBytes, bufferFolder);
      if (!aggregatorsCache.containsKey(collectorId)) {
         updateAggregatorCache(collectorId, instanceId, uploadPeriodMillis, bufferSizeInBytes, bufferFolder,
               payloadAuditPersister, restClient, refreshProxySettingsAction, ceipConfigProvider);
      }
      return aggregatorsCache.get(collectorId).aggregator;
   }

   private void updateAggregatorCache(String collectorId, String instanceId, long uploadPeriodMillis,
        long bufferSizeInBytes, String bufferFolder, PayloadAuditPersister payloadAuditPersister,
        PhRestClient restClient, Runnable refreshProxySettingsAction, CeipConfigProvider ceipConfigProvider) {
      // Builds the buffer and aggregator first and stores the entry last. If construction throws,
      // nothing is cached, and the next call for this collectorId goes through creation again.
      HeaderProvider hp = createHeaderProvider(collectorId, instanceId);
      Buffer buffer = bufferFactory.getFileBuffer(bufferFolder, hp, bufferSizeInBytes);
      Aggregator aggregator = new Aggregator(collectorId, instanceId, uploadPeriodMillis,
            buffer, new DataProcessorImpl(payloadAuditPersister),
            restClient, refreshProxySettingsAction, ceipConfigProvider);
      aggregatorsCache.put(collectorId, new AggregatorData(collectorId, instanceId,
            uploadPeriodMillis, bufferSizeInBytes, bufferFolder, aggregator));
   }

   /**
    * The provider serializes the header anew on each call instead of holding fixed bytes. The
    * result is a CDF sequence containing only a PayloadEnvelope for the given collector and
    * instance ids, which may be null.
    */
   public static HeaderProvider createHeaderProvider(String collectorId, String instanceId) {
      return () -> {
         ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
         try (CdfSequenceSerializer serializer =
                  CdfSequenceSerializerFactory.createSerializer(headerStream)) {
            serializer.write(new PayloadEnvelope(new Collector(collectorId, instanceId)));
         } catch (IOException e) {
            throw new Bug("CdfSequenceSerializer throws IOException only if the underlying stream throws. ByteArrayOutputStream never throws so if we get here we have a wrong assumption - bug",
                  e);
         }
         return headerStream.toByteArray();
      };
   }

   /**
    * Validate.notBlank throws NullPointerException for null and IllegalArgumentException for empty
    * or whitespace-only strings. instanceId is not checked here and may be null. The cache lookups
    * run only after the plain argument checks pass.
    */
   private void validateParameters(String collectorId, String instanceId,
         long uploadPeriodMillis, long bufferSizeInBytes, String bufferFolder) {
      Validate.notBlank(collectorId, "The PhoneHome buffering feature requires a non-blank collectorId value, but the provided value is blank. As a result the PhoneHome client initialization fails. Please provide a non-blank value.");
      Validate.notBlank(bufferFolder, "The PhoneHome buffering feature requires a non-blank bufferFolder value, but the provided value is blank. As a result the PhoneHome client initialization fails. Please provide a non-blank value.");
      if (uploadPeriodMillis <= 0) {
         throw new IllegalArgumentException("The PhoneHome buffering feature requires a positive uploadPeriodMillis value, but the provided value is "
               + uploadPeriodMillis + " As a result the PhoneHome client initialization fails. Please provide a positive value.");
      }
      if (bufferSizeInBytes <= 0) {
         throw new IllegalArgumentException("The PhoneHome buffering feature requires a positive bufferSizeInBytes value, but the provided value is "
               + bufferSizeInBytes + " As a result the PhoneHome client initialization fails. Please provide a positive value.");
      }
      // Existing collectorId: every parameter must equal the cached one. New collectorId: its
      // folder must not already belong to another collector.
      if (aggregatorsCache.containsKey(collectorId)) {
         verifyTheSameAggregatorInstance(collectorId, instanceId, uploadPeriodMillis,
               bufferSizeInBytes, bufferFolder, aggregatorsCache.get(collectorId));
      } else {
         verifyBufferFolderNotUsedByOtherCollector(bufferFolder, collectorId);
      }
   }

   private void verifyTheSameAggregatorInstance(String collectorId, String instanceId, long uploadPeriodMillis,
         long bufferSizeInBytes, String bufferFolder, AggregatorData cachedAggregatorParams) {
      verifyEqualInstanceIds(instanceId, cachedAggregatorParams.instanceId, collectorId);
      verifyEqualUploadPeriodMillis(uploadPeriodMillis, cachedAggregatorParams.uploadPeriodMillis,
            collectorId);
      verifyEqualBufferSizeInBytes(bufferSizeInBytes, cachedAggregatorParams.bufferSizeInBytes,
            collectorId);
      verifyEqualBufferFolders(bufferFolder, cachedAggregatorParams.bufferFolder, collectorId);
   }

   /**
    * Two nulls count as equal. A null id against a non-null cached id is caught by the first
    * clause before equals could be called on null. A non-null id against a null cached id fails
    * equals, so "a" against cached null also throws.
    */
   private void verifyEqualInstanceIds(String instanceId, String cachedInstanceId, String collectorId) {
      if (instanceId == null && cachedInstanceId == null) {
         return;
      }
      if ((instanceId == null && cachedInstanceId != null)
            || (!instanceId.equals(cachedInstanceId))) {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single instanceId value for concrete collectorId. You are trying to create a client with collectorId="
               + collectorId + " and instanceId=" + instanceId + " but you have already created a client with collectorId=" + collectorId
               + " and instanceId=" + cachedInstanceId + ". As a result, the current PhoneHome client creation attempt fails. Please provide the same instanceId as the one already used.");
      }
   }

   /**
    * Exact comparison with no tolerance, so 60000 against a cached 60001 throws.
    */
   private void verifyEqualUploadPeriodMillis(long uploadPeriodMillis, long cachedUploadPeriodMillis, String collectorId) {
      if (uploadPeriodMillis != cachedUploadPeriodMillis) {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single uploadPeriodMillis value for concrete collectorId. You are trying to create a client with collectorId="
               + collectorId + " and uploadPeriodMillis=" + uploadPeriodMillis + " but you have already created a client with collectorId=" + collectorId
               + " and uploadPeriodMillis=" + cachedUploadPeriodMillis + ". As a result, the current PhoneHome client creation attempt fails. Please provide the same uploadPeriodMillis as the one already used.");
      }
   }

   private void verifyEqualBufferSizeInBytes(long bufferSizeInBytes, long cachedBufferSizeInBytes,
         String collectorId) {
      if (bufferSizeInBytes != cachedBufferSizeInBytes) {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single bufferSizeInBytes value for concrete collectorId. You are trying to create a client with collectorId="
               + collectorId + " and bufferSizeInBytes=" + bufferSizeInBytes + " but you have already created a client with collectorId=" + collectorId
               + " and bufferSizeInBytes=" + cachedBufferSizeInBytes + ". As a result, the current PhoneHome client creation attempt fails. Please provide the same bufferSizeInBytes as the one already used.");
      }
   }

   private void verifyEqualBufferFolders(String bufferFolder, String cachedBufferFolder,
         String collectorId) {
      // File.equals compares the pathnames as given without making them absolute, unlike the
      // cross-collector check below. So "dir" and "./dir" for the same collectorId do not match
      // here.
      if (!(new File(bufferFolder).equals(new File(cachedBufferFolder)))) {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single bufferFolder value for concrete collectorId. You are trying to create a client with collectorId="
               + collectorId + " and bufferFolder=" + bufferFolder + " but you have already created a client with collectorId=" + collectorId
               + " and bufferFolder=" + cachedBufferFolder + ". As a result, the current PhoneHome client creation attempt fails. Please provide the same bufferFolder as the one already used.");
      }
   }

   private void verifyBufferFolderNotUsedByOtherCollector(String bufferFolder, String collectorId) {
      // Scans every cached entry. The collectorId test skips the caller's own entry, although this
      // method runs only when collectorId is not yet cached.
      for (AggregatorData params : aggregatorsCache.values()) {
         // The folders are compared as absolute, normalized paths, so "dir", "dir/" and "./dir"
         // are the same folder here.
         if (!collectorId.equals(params.collectorId) && Paths.get(bufferFolder).toAbsolutePath().normalize()
               .equals(Paths.get(params.bufferFolder).toAbsolutePath().normalize())) {
            throw new PhClientException("The PhoneHome buffering feature is supposed to work with different bufferFolder values for different collectorIds. You are trying to create a client with collectorId="
                  + collectorId + " and bufferFolder=" + bufferFolder + " but in the current Java process a client is already created with collectorId="
                  + params.collectorId + " and bufferFolder=" + params.bufferFolder + ". As a result, the current PhoneHome client creation attempt fails. This is done, so that data from different collectors is not merged in the same buffering folder, which would result in invalid data for both collectors. Please provide different bufferFolder from the one already used for collectorId="
                  + params.collectorId);
         }
      }
   }

   /**
    * Snapshot of the parameters an Aggregator was created with, kept next to it so later calls for
    * the same collectorId can be compared field by field.
    */
   static class AggregatorData {
      String collectorId;
      String instanceId;
      long uploadPeriodMillis;
      long bufferSizeInBytes;
      String bufferFolder;
      Aggregator aggregator;

      public AggregatorData(String collectorId, String instanceId, long uploadPeriodMillis,
            long bufferSizeInBytes, String bufferFolder, Aggregator aggregator) {
         this.collectorId = collectorId;
         this.instanceId = instanceId;
         this.uploadPeriodMillis = uploadPeriodMillis;
         this.bufferSizeInBytes = bufferSizeInBytes;
         this.bufferFolder = bufferFolder;
         this.aggregator = aggregator;
      }
   }

   static class BufferFactory {
      /**
       * Integer division sets the per-file size: 1000 gives 200 bytes per file, 1003 also gives
       * 200, and any size from 1 to 4 gives 0.
       */
      public Buffer getFileBuffer(String aggregationFolder, HeaderProvider hp, long bufferSizeInBytes) {
         // The total buffer size is spread over 5 rotating files.
         return new RotatingFileBuffer(new File(aggregationFolder), hp, bufferSizeInBytes/5, 5);
      }
   }
}
