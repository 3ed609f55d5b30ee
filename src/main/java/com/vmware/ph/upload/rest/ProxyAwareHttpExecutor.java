/*
 * Runs a connection task up to a fixed number of attempts, refreshing proxy settings before each
 * repeat. executeWithRetry hands each attempt to a pluggable invocation strategy along with the
 * attempt index. A connection failure or runtime exception is logged and retried, while a
 * non-retryable exception ends the loop. After the loop the last recorded failure is logged as a
 * warning and rethrown. Proxy refresh reads settings from the provider for the stored connection
 * config and passes them to the consumer.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.upload.exception.NonRetryableException;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAwareHttpExecutor {

   private static final Logger log = LoggerFactory.getLogger(ProxyAwareHttpExecutor.class);

   private final int maxRetries;
   private final ProxySettingsProvider proxySettingsProvider;
   private final HttpConnectionConfig connConfig;
   private final Consumer<ProxySettings> proxySettingsConsumer;

   /**
    * Defaults to immediate invocation; the setter replaces it for later calls.
    */
   private RepeatableInvocationStrategy invocationStrategy = new ImmediateRepeatableInvocationStrategy();

   public ProxyAwareHttpExecutor(int maxRetries, ProxySettingsProvider proxySettingsProvider, HttpConnectionConfig connConfig,
         Consumer<ProxySettings> proxySettingsConsumer) {
      this.maxRetries = maxRetries;
      this.proxySettingsProvider = proxySettingsProvider;
      this.connConfig = connConfig;
      this.proxySettingsConsumer = proxySettingsConsumer;
   }

   public void setRepeatableInvocationStrategy(RepeatableInvocationStrategy repeatableInvocationStrategy) {
      invocationStrategy = repeatableInvocationStrategy;
   }

   public <T> T executeWithRetry(String resourceName, PhCallable<T> task) throws PhClientConnectionException {
      Exception outcome = null;
      boolean shouldRetry = true;
      // With maxRetries 3, attempt 0 runs with the current settings, and attempts 1 and 2 each
      // refresh proxy settings first; setting shouldRetry to false ends the loop early.
      for (int i = 0; i < maxRetries && shouldRetry; i++) {
         if (i > 0) {
            tryToRefreshProxySettings();
         }
         try {
            return invocationStrategy.invoke(task, i);
         } catch (NonRetryableException nonRetryableException){
            // The wrapped cause, not the wrapper, is what gets rethrown after the loop.
            outcome = nonRetryableException.getRuntimeCause();
            shouldRetry = false;
         } catch (PhClientConnectionException | RuntimeException e){
            logRetryFailed(resourceName, i + 1, maxRetries, e);
            outcome = e;
         }
      }

      String message =
            String.format(
               "Failed %s of %s attempts to get %s from VMware server. The reason for the last failure was (enable 'debug' level logging to see the error of every failed attempt): %s.",
               maxRetries, maxRetries, resourceName, outcome);

      log.warn(message);
      // Checked connection failures are rethrown as they are; any other recorded failure is a
      // runtime exception.
      if (outcome instanceof PhClientConnectionException) {
         throw (PhClientConnectionException) outcome;
      }
      throw (RuntimeException) outcome;
   }

   protected void logRetryFailed(String resourceName, int attempt, int maxRetries, Exception e) {
      if (log.isDebugEnabled()) {
         String retryMessage = 
            "Failed to get %s from VMware server during attempt %s of %s; Reason: %s.\nFor now there are no consequences - I'll try again.";
         
         String message =
               String.format(
                  retryMessage,
                  resourceName, attempt, maxRetries, e);
         // The full stack trace appears only at trace level, while debug gets just the message.
         log.trace(message, e);
         log.debug(message);
      }
   }

   public synchronized void tryToRefreshProxySettings() {
      ProxySettings proxySettings = proxySettingsProvider.getProxySettings(connConfig);
      proxySettingsConsumer.accept(proxySettings);
   }

   public interface PhCallable<T> {
      public T call() throws PhClientConnectionException;
   }


}
