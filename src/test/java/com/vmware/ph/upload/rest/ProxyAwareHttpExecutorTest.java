/*
 * Checks ProxyAwareHttpExecutor, built for 3 attempts with a proxy provider that always returns
 * the same settings and with a consumer that records each applied setting. A connection failure is
 * retried up to the maximum, the proxy is refreshed before each retry, and the last exception is
 * rethrown unchanged. A NonRetryableException ends the attempts at once and surfaces its cause.
 */
package com.vmware.ph.upload.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.exception.NonRetryableException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ProxyAwareHttpExecutorTest {

   private final List<ProxySettings> appliedSettings = new ArrayList<>();
   private final ProxySettings discovered = new ProxySettings("proxy.example", 3128, null, null);
   private final ProxyAwareHttpExecutor executor =
         new ProxyAwareHttpExecutor(3, config -> discovered, null, appliedSettings::add);

   @Test
   void retriesUpToTheMaximumRefreshingTheProxyBeforeEachRetry() {
      AtomicInteger attempts = new AtomicInteger();
      ConnectionException failure = new ConnectionException("refused");
      // Every attempt throws the same ConnectionException instance, so assertSame shows that the
      // executor rethrows it unwrapped.
      ConnectionException thrown = assertThrows(ConnectionException.class, () -> executor.executeWithRetry("manifest", () -> {
         attempts.incrementAndGet();
         throw failure;
      }));
      assertSame(failure, thrown);
      assertEquals(3, attempts.get());
      // Three attempts mean two retries, and each retry is preceded by one proxy refresh, which
      // gives two applied settings.
      assertEquals(2, appliedSettings.size());
      assertSame(discovered, appliedSettings.get(0));
   }

   @Test
   void aNonRetryableFailureEndsTheRetriesWithItsCause() {
      AtomicInteger attempts = new AtomicInteger();
      IllegalStateException cause = new IllegalStateException("no");
      // The executor unwraps the NonRetryableException and throws its cause itself.
      assertSame(cause, assertThrows(IllegalStateException.class, () -> executor.executeWithRetry("send", () -> {
         attempts.incrementAndGet();
         throw new NonRetryableException(cause);
      })));
      // A single attempt shows that no retry followed the non-retryable failure.
      assertEquals(1, attempts.get());
   }
}
