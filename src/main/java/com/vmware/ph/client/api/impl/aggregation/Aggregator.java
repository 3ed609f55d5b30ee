/*
 * Serializes each CdfAble through the DataProcessor, writes the bytes into a Buffer and then tries
 * an upload on the caller's thread, while a daemon Timer separately tries time-driven uploads of
 * whatever is buffered. Both paths go through one UploadRunner, whose AtomicBoolean lets only one
 * thread run the upload at a time. Each path combines its own trigger (buffer readiness or elapsed
 * time) with a ResultBasedUploadCriteria that backs off after failures; the longer constructors
 * share that one instance between both paths. An upload runs only while CEIP is enabled; success
 * and failure are reported back to the criteria, and the timer starts during construction and
 * stops on close.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.rest.PhRestClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class Aggregator implements AutoCloseable {

   private static final Logger log = LoggerFactory.getLogger(Aggregator.class);

   private final Buffer buffer;
   private final DataProcessor processor;
   private final UploadRunner uploadRunner;
   private final TimeBasedUploadScheduler uploadScheduler;
   /**
    * Size plus result criteria used for attempts made from add; the timer task builds its own time
    * plus result composite.
    */
   private final UploadCriteria uploadCriteria;

   /**
    * Builds the UploadRunner and a default ResultBasedUploadCriteria (one failure starts a
    * 5-minute cooldown). A blank collectorId, a null buffer or a null CEIP provider throws
    * IllegalArgumentException from the UploadRunner constructor, before this class validates
    * anything itself.
    */
   public Aggregator(String collectorId, String instanceId,
                     long uploadPeriodMillis,
                     Buffer buffer,
                     DataProcessor processor,
                     PhRestClient restClient,
                     Runnable refreshProxySettingsAction,
                     CeipConfigProvider ceipConfigProvider) {

      this(
            uploadPeriodMillis,
            buffer,
            processor,
            new UploadRunner(collectorId, instanceId, buffer, restClient, refreshProxySettingsAction,
                  ceipConfigProvider),
            new ResultBasedUploadCriteria());
   }

   /**
    * Hands the same ResultBasedUploadCriteria to the aggregator and the scheduler, so a failed
    * upload from either path delays both. The scheduler rejects a non-positive upload period here.
    */
   Aggregator(
         long uploadPeriodMillis,
         Buffer buffer,
         DataProcessor processor,
         UploadRunner uploadRunner,
         ResultBasedUploadCriteria resultBasedUploadCriteria) {

      this(buffer,
            processor,
            uploadRunner,
            resultBasedUploadCriteria,
            new TimeBasedUploadScheduler(
                  uploadPeriodMillis, uploadRunner, resultBasedUploadCriteria));
   }

   /**
    * The timer task is scheduled only as the last step, so a null buffer or processor throws
    * before any task is scheduled.
    */
   Aggregator(
         Buffer buffer,
         DataProcessor processor,
         UploadRunner uploadRunner,
         ResultBasedUploadCriteria resultBasedUploadCriteria,
         TimeBasedUploadScheduler uploadScheduler) {

      validateBuffer(buffer);
      validateDataProcessor(processor);

      this.buffer = buffer;
      this.processor = processor;
      this.uploadRunner = uploadRunner;
      SizeBasedUploadCriteria sizeBasedUploadCriteria = new SizeBasedUploadCriteria(buffer);
      this.uploadCriteria =
            new CompositeUploadCriteria(sizeBasedUploadCriteria,
                  resultBasedUploadCriteria);
      this.uploadScheduler = uploadScheduler;
      this.uploadScheduler.schedule();
   }

   /**
    * Runs entirely on the caller's thread: if the size and result criteria are met and no other
    * upload is running, the whole HTTP upload happens inside this call. If another thread is
    * already uploading, this call returns at once, so returning does not mean the data was sent.
    * Exceptions from the processor propagate, while a buffer write failure is only logged and the
    * upload attempt still runs.
    */
   public void add(CdfAble cdf) {
      byte[] b = processData(cdf);
      writeInBuffer(b);
      tryToUpload();
   }

   @Override
   public void close() {
      // Only cancels the timer; the buffer is not flushed and add keeps working afterwards, with
      // uploads then triggered by size alone.
      uploadScheduler.close();
   }

   private byte[] processData(CdfAble cdf) {
      byte[] result;
      log.trace("start processing CdfAble {}", cdf);
      result = processor.process(cdf);
      log.trace("end processing CdfAble", cdf);
      return result;
   }

   private void tryToUpload() {
      // The origin value only affects log messages; the criteria object decides whether the upload
      // runs.
      uploadRunner.tryToUpload(UploadOrigin.SIZE, uploadCriteria);
   }

   /**
    * The IOException is swallowed after logging, so a failed write never stops add from going on
    * to the upload attempt.
    */
   private void writeInBuffer(byte[] b) {
      try {

         buffer.writeData(b, 0, b.length);

         log.trace(b.length + "bytes written in the buffer.");

      } catch (IOException e) {
         log.error(
               "There was an error when writing to the buffer. The data is not written in the buffer and will not be "
                     + "recovered. If there is a recovery approach it will be described in the"
                     + "underlying IOException message. If this exception persists, please contact the PhoneHome team.", e);
      }
   }

   /**
    * Validation helpers shared with the nested classes; each one signals bad input with
    * IllegalArgumentException.
    */
   static void validateUploadPeriodMillis(long uploadPeriodMillis) {
      if (uploadPeriodMillis <= 0) {
         throw new IllegalArgumentException(
               "The uploadPeriodMillis is the period between two regular size-based uploads. Thus it must be positive,"
                     + " but it is = " + uploadPeriodMillis
                     + " Provide a positive value.");
      }
   }

   /**
    * StringUtils.isBlank treats null, empty and whitespace-only values as blank.
    */
   static void validateIdNotBlank(String idName, String idValue) {
      if (StringUtils.isBlank(idValue)) {
         throw new IllegalArgumentException("The " + idName
               + " must not be blank, but it is = " + idValue
               + ". As a result uploads cannot be executed. Provide not blank value");
      }
   }

   static void validateBuffer(Buffer buffer) {
      validateNotNull(
            buffer,
            "The buffer is responsible for the buffering of the data. Thus it must not be null, but it is and aggregation will not work. Provide a non-null value.");
   }

   static void validateDataProcessor(DataProcessor processor) {
      validateNotNull(
            processor,
            "DataProcessor is responsible for the serialization of the aggregated data. Thus is must not be null, but it is and the aggregation will nto work. Provide a non-null value.");
   }

   static void validateCeipConfigProvider(CeipConfigProvider ceipConfigProvider) {

      validateNotNull(ceipConfigProvider,
            "CeipConfigProvider is responsible for validating whether upload is allowed. Thus it must not be"
                  + " null, but it is and uploads will not work. Provide a non-null value.");
   }

   /**
    * Only null is rejected; any other value passes.
    */
   static void validateNotNull(Object object, String message) {
      if (object == null) {
         throw new IllegalArgumentException(message);
      }
   }

   /**
    * Records which path started an attempt, for logging only.
    */
   static enum UploadOrigin {
      TIME, SIZE
   }

   // UploadRunner is safe for invocation by concurrent threads
   @ThreadSafe
   static class UploadRunner {
      private final String collectorId;
      private final String instanceId;
      private final Buffer buffer;
      private final PhRestClient restClient;
      private final Runnable refreshProxySettingsAction;
      private final CeipConfigProvider ceipConfigProvider;

      /**
       * True while one thread is inside the guarded upload section; other threads see it and skip
       * their attempt instead of waiting.
       */
      private final AtomicBoolean uploading;

      /**
       * Volatile so the timer thread sees a time written by whichever thread uploaded last. It
       * starts at construction, so the first time-based upload waits a full period, and it changes
       * only after a successful send of real data.
       */
      private volatile long lastUploadMillis;

      /**
       * Only the collector id, the buffer and the CEIP provider are validated; instanceId,
       * restClient and the refresh action are stored as given.
       */
      public UploadRunner(
            String collectorId,
            String instanceId,
            Buffer buffer,
            PhRestClient restClient,
            Runnable refreshProxySettingsAction,
            CeipConfigProvider ceipConfigProvider) {

         validateIdNotBlank("collectorId", collectorId);
         validateBuffer(buffer);
         validateCeipConfigProvider(ceipConfigProvider);

         this.collectorId = collectorId;
         this.instanceId = instanceId;
         this.buffer = buffer;
         this.restClient = restClient;
         this.refreshProxySettingsAction = refreshProxySettingsAction;
         this.ceipConfigProvider = ceipConfigProvider;

         this.uploading = new AtomicBoolean(false);
         this.lastUploadMillis = System.currentTimeMillis();
      }

      public long getLastUploadMillis() {
         return lastUploadMillis;
      }

      // doUpload() is never run by two concurrent threads because of the uploading.compareAndSet() check
      public void tryToUpload(UploadOrigin origin, UploadCriteria criteria) {
         // The first check lets callers skip the atomic flag when nothing is due, and the second
         // one, inside the guard, catches an upload that another thread finished between the two
         // checks.
         if (criteria.isMet()) {
            log.debug("{} criteria is met. If not already running, upload will be executed.", origin);

            if (uploading.compareAndSet(false, true)) {
               try {

                  // Re-check the criteria, another thread may have uploaded the data in the meantime.
                  if (criteria.isMet()) {
                     doUpload(origin, criteria);

                  } else {
                     log.debug(
                           "The Criteria, based on which the upload attempt will be executed or not, is no longer met."
                                 + " This can happen if TIME and SIZE upload attempts were racing for the upload and"
                                 + " this thread didn't win the race condition. This is expected behavior and no"
                                 + " further action is required - the upload was started by another thread.");
                  }

               } finally {
                  // In finally so the flag is cleared even if doUpload throws; otherwise every
                  // later attempt would log that an upload is already running and never upload
                  // again.
                  uploading.set(false);
               }

            } else {
               log.debug("Upload is already running.");
            }
         }
      }

      /**
       * Includes the provider's toString so the log shows which provider reported CEIP as
       * disabled.
       */
      private String getCeipDisabledMessage() {
         return "Buffered data will not be uploaded - Customer Experience Improvement Program (CEIP) is not "
               + "enabled. As a result the data will not be uploaded. "
               + "The isCeipEnabled call was executed against " + CeipConfigProvider.class.getSimpleName()
               + "=" + ceipConfigProvider + " You can enable data upload by agreeing to CEIP consent (or by "
               + "configuring another " + CeipConfigProvider.class.getSimpleName() + ".";
      }

      private void doUpload(UploadOrigin origin, UploadCriteria criteria) {

         // Checked on every attempt. When disabled, the buffer is not read and neither signal is
         // sent, so the failure and cooldown state stays unchanged and lastUploadMillis is not
         // advanced; each timer wake-up then checks CEIP again.
         if (!ceipConfigProvider.isCeipEnabled()) {

            String msg = getCeipDisabledMessage();
            log.debug(msg);
            return;
         }

         log.debug("Upload initiated for origin = " + origin);

         try {
            // Inside the try, so a RuntimeException from reading the buffer is handled as an
            // upload failure.
            Buffer.BufferedData data = buffer.getBufferedData();

            if (data != null) {

               log.debug("Starting upload of buffered data.");
               restClient.send(
                     collectorId,
                     instanceId,
                     data.getInputStream(),
                     data.getLength(),
                     true);

               log.debug("The upload of buffered data is finished.");

               // The timestamp is updated only after the data is released and success is
               // signalled. An empty buffer skips all three steps, so the time criteria stays met
               // and each timer wake-up checks the buffer again.
               buffer.releaseData(true);
               criteria.signalSuccess();
               this.lastUploadMillis = System.currentTimeMillis();

            } else {
               log.debug("No data aggregated in the buffer.");
            }

         } catch (PhClientConnectionException | RuntimeException e) {
            // Failure is signalled first, so the cooldown is recorded before the buffer release or
            // the proxy refresh can throw.
            criteria.signalFailure();

            log.error(
                  "There was an error during the upload and the aggregated data is not uploaded."
                        + "There will be other attemts to upload the same data."
                        + "If however this data is not uploaded for such a period that a lot of new data is aggregated,"
                        + " then the old data will be discarded."
                        + "If this error persists, it may mean that the Super Collider server is not working,"
                        + "or that there is no outbound connectivity."
                        + "Please contact the Super Collider team for assistance.", e);

            buffer.releaseData(false);

            // Only connection failures run the proxy refresh action; other runtime errors do not.
            if (e instanceof PhClientConnectionException) {
               refreshProxySettingsAction.run();
            }
         }
      }
   }

   static class TimeBasedUploadScheduler implements AutoCloseable {

      private final long delay;
      private final long wakeUpPeriodMillis;
      private final Timer timer;
      private final TimerTask timerTask;

      public TimeBasedUploadScheduler(
            long uploadPeriodMillis,
            UploadRunner uploadRunner,
            ResultBasedUploadCriteria resultBasedUploadCriteria) {

         // Starts after 5 seconds and wakes five times per upload period. For example, a 60000 ms
         // period wakes every 12000 ms, so a time-based upload runs on the first wake-up after
         // 60000 ms have passed since the last success. A period from 1 to 4 ms gives a wake
         // period of 0, which Timer.scheduleAtFixedRate rejects with IllegalArgumentException.
         this(
               uploadPeriodMillis,
               uploadRunner,
               resultBasedUploadCriteria,
               5 * 1000,
               uploadPeriodMillis / 5);
      }

      TimeBasedUploadScheduler(
            long uploadPeriodMillis,
            UploadRunner uploadRunner,
            ResultBasedUploadCriteria resultBasedUploadCriteria,
            long delay,
            long wakeUpPeriodMillis) {

         validateUploadPeriodMillis(uploadPeriodMillis);

         // A daemon thread does not keep the JVM alive, and a single Timer thread runs its task
         // runs one after another, so time-based attempts never overlap each other.
         this.timer = new Timer("aggregation-timer", true);
         this.timerTask =
               new TimeBasedUploadTimerTask(
                     uploadPeriodMillis,
                     uploadRunner,
                     resultBasedUploadCriteria);
         this.delay = delay;
         this.wakeUpPeriodMillis = wakeUpPeriodMillis;
      }

      public void schedule() {
         // The task wakes up more often than the upload period and checks the time criteria on each run.
         timer.scheduleAtFixedRate(timerTask, delay, wakeUpPeriodMillis);

         log.debug(
               "scheduled a TimeBasedUploadTimerTask with delay={} and wakeUpPeriodMillis={}",
               delay,
               wakeUpPeriodMillis);
      }

      @Override
      public void close() {
         // A task that is already running finishes; after cancel the Timer cannot schedule again,
         // and schedule would throw IllegalStateException.
         timer.cancel();
      }
   }

   static class TimeBasedUploadTimerTask extends TimerTask {

      private static final Logger log = LoggerFactory.getLogger(TimeBasedUploadTimerTask.class);

      private final UploadRunner uploadRunner;
      private final UploadCriteria uploadCriteria;

      public TimeBasedUploadTimerTask(
            long uploadPeriodMillis,
            UploadRunner uploadRunner,
            ResultBasedUploadCriteria resultBasedUploadCriteria) {

         validateUploadPeriodMillis(uploadPeriodMillis);

         this.uploadRunner = uploadRunner;

         TimeBasedUploadCriteria timeBasedUploadCriteria =
               new TimeBasedUploadCriteria(uploadPeriodMillis, uploadRunner);
         // There is no size criterion here, so once the period has passed the timer uploads
         // whatever is buffered, however little that is.
         this.uploadCriteria =
               new CompositeUploadCriteria(
                     timeBasedUploadCriteria,
                     resultBasedUploadCriteria);
      }

      @Override
      public void run() {
         log.trace("Time-based upload task awakes and tries to upload.");
         uploadRunner.tryToUpload(UploadOrigin.TIME, uploadCriteria);
         log.trace("Time-based upload task finished upload attemt.");
      }
   }

   /**
    * ANDs its inner criteria in the order given and stops at the first one that is not met, so
    * later ones such as the result criteria are not evaluated and do not log. An empty list counts
    * as met. Signals are passed on to every inner criterion.
    */
   static class CompositeUploadCriteria implements UploadCriteria {

      private final List<UploadCriteria> _innerUploadCriteria;

      public CompositeUploadCriteria(UploadCriteria... innerUploadCriteria) {

         // Arrays.asList wraps the varargs array, and the unmodifiable view stops this class from
         // changing the list.
         this._innerUploadCriteria = Collections.unmodifiableList(Arrays.asList(innerUploadCriteria));
      }

      @Override
      public boolean isMet() {
         for (UploadCriteria innerCriteria : _innerUploadCriteria) {
            if (!innerCriteria.isMet()) {
               return false;
            }
         }

         return true;
      }

      @Override
      public void signalSuccess() {
         for (UploadCriteria innerCriteria : _innerUploadCriteria) {
            innerCriteria.signalSuccess();
         }
      }

      @Override
      public void signalFailure() {
         for (UploadCriteria innerCriteria : _innerUploadCriteria) {
            innerCriteria.signalFailure();
         }
      }
   }

   static class SizeBasedUploadCriteria implements UploadCriteria {

      private final Buffer buffer;

      public SizeBasedUploadCriteria(Buffer buffer) {
         validateBuffer(buffer);
         this.buffer = buffer;
      }

      @Override
      public boolean isMet() {
         // Whether the buffer is ready is decided entirely by the Buffer implementation.
         return buffer.isReadyToConsume();
      }

      @Override
      public void signalSuccess() {
         // the size-based criteria does nothing special if the upload is successful
      }

      @Override
      public void signalFailure() {
         // the size-based criteria does nothing special if the upload has failed
      }
   }

   static class TimeBasedUploadCriteria implements UploadCriteria {

      private final long uploadPeriodMillis;
      private final UploadRunner uploadRunner;

      public TimeBasedUploadCriteria(long uploadPeriodMillis, UploadRunner uploadRunner) {
         validateUploadPeriodMillis(uploadPeriodMillis);

         this.uploadPeriodMillis = uploadPeriodMillis;
         this.uploadRunner = uploadRunner;
      }

      @Override
      public boolean isMet() {
         long now = System.currentTimeMillis();
         // Strictly greater: with a last upload at 1000 and a period of 60000, the criterion is
         // met from 61001 on.
         return now > uploadRunner.getLastUploadMillis() + uploadPeriodMillis;
      }

      @Override
      public void signalSuccess() {
         // the time-based criteria does nothing special if the upload is successful
      }

      @Override
      public void signalFailure() {
         // the time-based criteria does nothing special if the upload has failed
      }
   }

   static class ResultBasedUploadCriteria implements UploadCriteria {

      private static final Logger log = LoggerFactory.getLogger(ResultBasedUploadCriteria.class);

      /**
       * A threshold of 1 means a single failure already starts a cooldown.
       */
      private static final int DEFAULT_MAX_FAILURES_THRESHOLD = 1;
      private static final long DEFAULT_COOLDOWN_PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(5);
      /**
       * A growth rate of 1 makes successive cooldowns grow linearly: 5, 10, 15 minutes and so on.
       */
      private static final double DEFAULT_COOLDOWN_GROWTH_RATE = 1;

      /**
       * The read lock lets concurrent isMet calls proceed together, while signals update the
       * counters exclusively.
       */
      private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
      private final Lock read = readWriteLock.readLock();
      private final Lock write = readWriteLock.writeLock();
      private final int maxFailuresThreshold;

      /**
       * Reset only by signalSuccess. cooldownEndTimestampMillis is not reset there, but it is
       * ignored while the count stays below the threshold.
       */
      private int currentFailuresCount = 0;
      private long cooldownEndTimestampMillis = System.currentTimeMillis();
      private int cooldownCount = 0;

      private final long cooldownIntervalMillis;
      private final double cooldownGrowthRate;

      public ResultBasedUploadCriteria() {
         this(
               DEFAULT_MAX_FAILURES_THRESHOLD,
               DEFAULT_COOLDOWN_PERIOD_MILLIS,
               DEFAULT_COOLDOWN_GROWTH_RATE);
      }

      public ResultBasedUploadCriteria(
            int maxFailuresThreshold,
            long cooldownIntervalMillis,
            double cooldownGrowthRate) {

         this.maxFailuresThreshold = maxFailuresThreshold;
         this.cooldownIntervalMillis = cooldownIntervalMillis;
         this.cooldownGrowthRate = cooldownGrowthRate;
      }

      @Override
      public boolean isMet() {
         read.lock();
         try {
            // Below the threshold the time is not checked; for example, with a threshold of 3, the
            // first two failures do not block uploads.
            if (currentFailuresCount < maxFailuresThreshold) {
               if (log.isTraceEnabled()) {
                  log.trace("Result criteria is met. If not already running, upload will be executed.");
               }
               return true;

            } else {
               // Once the threshold is reached, uploads are allowed again at the moment the
               // cooldown end is reached, and not before.
               boolean isMet = System.currentTimeMillis() >= cooldownEndTimestampMillis;
               if (isMet) {
                  log.info("Enough time has passed since the last failure. If not already running, upload will be executed.");
               } else {
                  log.info("Not enough time has passed since the last upload failure. Will not proceed with upload so "
                        + "that the remote endpoint has time to recover.");
               }
               return isMet;
            }

         } finally {
            read.unlock();
         }
      }

      @Override
      public void signalSuccess() {
         write.lock();
         try {
            currentFailuresCount = 0;
            cooldownCount = 0;

         } finally {
            write.unlock();
         }
      }

      @Override
      public void signalFailure() {
         write.lock();
         try {
            // With the defaults, a failure at time T makes both counts 1 and sets the end to T + 5
            // minutes. If the next attempt after that also fails, both counts become 2 and the
            // cooldown is 10 minutes. A success resets both counts to 0.
            int failuresCount = ++currentFailuresCount;

            // once the failure threshold is reached, each further failure extends the cooldown
            if (failuresCount >= maxFailuresThreshold) {
               int currentCooldownCount = ++cooldownCount;
               long cooldownTimeout = getNextCooldownDuration(currentCooldownCount);
               this.cooldownEndTimestampMillis = System.currentTimeMillis() + cooldownTimeout;
            }

         } finally {
            write.unlock();
         }
      }

      long getNextCooldownDuration(int currentCooldownCount) {
         // The cast truncates toward zero: a growth rate of 1.5 gives coefficients 1, 3 and 4 for
         // counts 1, 2 and 3, while a rate of 0.5 gives 0 for count 1, which means no cooldown at
         // all.
         long growthCoefficient = (long) (currentCooldownCount * cooldownGrowthRate);
         return growthCoefficient * cooldownIntervalMillis;
      }
   }

   /**
    * isMet decides whether an attempt may run. signalSuccess is called after buffered data was
    * sent, and signalFailure is called when the upload throws.
    */
   interface UploadCriteria {

      boolean isMet();

      void signalSuccess();

      void signalFailure();
   }
}
