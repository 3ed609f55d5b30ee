package com.vmware.ph.model.exceptions;

/**
 * The JSON body of the api server's answer with status 500.
 */
public class ServiceException {
   private ExceptionType exceptionType;
   private String message;

   public ExceptionType getExceptionType() {
      return exceptionType;
   }

   public String getMessage() {
      return message;
   }
}
