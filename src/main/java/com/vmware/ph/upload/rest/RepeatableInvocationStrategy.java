/*
 * Decides how each attempt runs a task, given its zero-based attempt index.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

public interface RepeatableInvocationStrategy {
   public <T> T invoke(ProxyAwareHttpExecutor.PhCallable<T> task, int numOfInvocation) throws PhClientConnectionException;
}
