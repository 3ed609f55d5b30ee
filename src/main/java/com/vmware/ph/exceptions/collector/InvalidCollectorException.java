package com.vmware.ph.exceptions.collector;

/**
 * The api server does not know the collector that a request names.
 */
public class InvalidCollectorException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidCollectorException(String message) {
      super(message);
   }
}
