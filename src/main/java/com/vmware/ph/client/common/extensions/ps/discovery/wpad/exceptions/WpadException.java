package com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions;

/**
 * WPAD discovery failed: the local host name could not be resolved, or a PAC script could not be
 * parsed.
 */
public class WpadException extends Exception {
   private static final long serialVersionUID = 1L;

   public WpadException(String message) {
      super(message);
   }

   public WpadException(String message, Throwable cause) {
      super(message, cause);
   }
}
