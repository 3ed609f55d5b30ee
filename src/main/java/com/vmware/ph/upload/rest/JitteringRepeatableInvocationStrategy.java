/*
 * Retry strategy that sleeps before running a task, with the pause growing with the invocation
 * cycle. Cycle 0 runs at once. Later cycles wait the minimum jitter plus a random extra amount,
 * bounded both by an exponentially growing range and by the gap between the maximum backoff and
 * the minimum jitter.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import java.time.Duration;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class JitteringRepeatableInvocationStrategy implements RepeatableInvocationStrategy {
    private static final long ONE_SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private final Duration maxBackoffDuration;
    private final Duration minJitterDuration;

    /**
     * When empty, each call uses the calling thread's ThreadLocalRandom. A fixed generator makes
     * the delays repeatable.
     */
    private Optional<Random> fixedRandom = Optional.empty();

    public JitteringRepeatableInvocationStrategy(
            Duration maxBackoffDuration,
            Duration minJitterDuration) {

        // Equal durations are allowed; then every retry waits exactly minJitterDuration.
        if (maxBackoffDuration.toMillis() < minJitterDuration.toMillis()) {
            throw new IllegalArgumentException("Maximum backoff duration must be larger or equal to the minimum jitter duration.");
        }

        this.maxBackoffDuration = maxBackoffDuration;
        this.minJitterDuration = minJitterDuration;
    }

    void setFixedRandomGenerator(Optional<Random> fixedRandom) {
        this.fixedRandom = fixedRandom;
    }

    @Override
    public <T> T invoke(
            ProxyAwareHttpExecutor.PhCallable<T> task,
            int invocationCycle) throws PhClientConnectionException {

        if (invocationCycle < 0) {
            throw new IllegalArgumentException("Provide a non-negative invocation cycle.");
        }

        Duration jitterDuration = getJitterDuration(invocationCycle);

        try {
            // Blocks the calling thread for the whole delay before the task runs. An interruption
            // is wrapped in an unchecked RuntimeException.
            Thread.sleep(jitterDuration.toMillis());
        } catch (InterruptedException e) {
            // rethrow as unchecked
            throw new RuntimeException(e);
        }

        return task.call();
    }

    Duration getJitterDuration(int invocationCycle) {
        if (invocationCycle == 0) {
            return Duration.ZERO;
        }

        Random random = fixedRandom.orElseGet(ThreadLocalRandom::current);

        long jitterIntervalMillis = maxBackoffDuration.toMillis() - minJitterDuration.toMillis();
        long additionalBackoff = 0;
        boolean isThereRoomForAdditionalBackoff = jitterIntervalMillis > 0;

        if (isThereRoomForAdditionalBackoff) {
            // Example: max 30 s and min 1 s give an interval of 29000 and a cap of 29001. Cycle 1
            // gives exponent 2 and a range of 1000 * (2 << 2) = 8000, so the extra is in [0, 7999]
            // and the delay is in 1000..8999 ms.
            long backoffCap = jitterIntervalMillis + 1; // +1 as the bound of nextInt is exclusive
            int exponent = invocationCycle + 1;
            // The largest range, at exponent 19, is 1000 * 1048576, which still fits in an int.
            // Exponent 20 wraps back to 2 << 0, a range of 2000 ms.
            long nextBackoffRange = ONE_SECOND_IN_MILLIS * (2 << (exponent % 20)); // %20 to have a cap for the nextInt below

            // nextBackoffRange stays within the int range, so the cast is safe.
            additionalBackoff = random.nextInt((int) Math.min(backoffCap, nextBackoffRange));
        }

        return minJitterDuration.plus(Duration.ofMillis(additionalBackoff));
    }
}
