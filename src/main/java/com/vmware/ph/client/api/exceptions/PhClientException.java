package com.vmware.ph.client.api.exceptions;

/**
 * A failure of the client that its caller cannot recover from programmatically.
 */
public class PhClientException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public PhClientException(String message) {
      super(message);
   }

   public PhClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
