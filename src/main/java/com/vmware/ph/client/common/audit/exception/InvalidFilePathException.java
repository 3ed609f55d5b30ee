/*
 * Unchecked exception with an optional message and cause; since it extends RuntimeException,
 * callers need not declare or catch it.
 */
package com.vmware.ph.client.common.audit.exception;

public class InvalidFilePathException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidFilePathException() {
      // default constructor
   }

   public InvalidFilePathException(String message) {
      super(message);
   }

   public InvalidFilePathException(String message, Throwable t) {
      super(message, t);
   }
}
