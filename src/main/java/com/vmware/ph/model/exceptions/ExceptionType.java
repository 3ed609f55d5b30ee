package com.vmware.ph.model.exceptions;

/**
 * The kinds of failure that the api server reports in a {@link ServiceException}.
 */
public enum ExceptionType {
   InvalidCollector
}
