package com.vmware.ph.upload.exception;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

/**
 * A request to the api server failed on the connection level.
 */
public class ConnectionException extends PhClientConnectionException {
   private static final long serialVersionUID = 1L;

   public ConnectionException(Throwable cause) {
      super(cause);
   }

   public ConnectionException(String message) {
      super(message);
   }
}
