/*
 * Signals a failed upload as a SystemException, with constructors that forward to the superclass,
 * and a debug message that is always null.
 */
package com.vmware.ph.upload.exception;

import com.vmware.ph.exceptions.SystemException;

public class UploadFailedException extends SystemException {

   private static final long serialVersionUID = 5619855945194194688L;

   public UploadFailedException() {
      super();
   }

   public UploadFailedException(String message) {
      super(message);
   }

   public UploadFailedException(String message, Throwable cause) {
      super(message, cause);
   }

   public UploadFailedException(Throwable cause) {
      super(cause);
   }

   @Override
   public String getDebugMessage() {
      // No debug message is given for this exception type.
      return null;
   }
}
