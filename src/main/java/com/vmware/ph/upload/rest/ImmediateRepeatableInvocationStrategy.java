/*
 * Runs the task once, straight away, ignoring the invocation cycle number and adding no delay or
 * retry.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

public class ImmediateRepeatableInvocationStrategy implements RepeatableInvocationStrategy {
   @Override
   public <T> T invoke(ProxyAwareHttpExecutor.PhCallable<T> task, int invocationCycle) throws PhClientConnectionException {
      return task.call();
   }
}
