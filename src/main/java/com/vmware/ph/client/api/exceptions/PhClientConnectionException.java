package com.vmware.ph.client.api.exceptions;

/**
 * The api server could not be reached, or the connection to it failed.
 */
public class PhClientConnectionException extends Exception {
   private static final long serialVersionUID = 1L;

   public PhClientConnectionException(Throwable cause) {
      super(cause);
   }

   protected PhClientConnectionException(String message) {
      super(message);
   }
}
