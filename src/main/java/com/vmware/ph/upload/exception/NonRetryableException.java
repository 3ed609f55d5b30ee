/*
 * Wraps a runtime exception; getRuntimeCause returns that wrapped exception already cast back to
 * RuntimeException.
 */
package com.vmware.ph.upload.exception;

public class NonRetryableException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public NonRetryableException(RuntimeException cause) {
      super(cause);
   }

   public RuntimeException getRuntimeCause() {
      return (RuntimeException) this.getCause();
   }
}
