package com.vmware.ph.exceptions;

/**
 * Thrown when the code reaches a state that only a defect in the code can explain.
 */
public class Bug extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public Bug(String message) {
      super(message);
   }

   public Bug(String message, Throwable cause) {
      super(message, cause);
   }
}
