package com.vmware.ph.common;

/**
 * Marks a type whose instances may be used from several threads at once.
 */
public @interface ThreadSafe {
}
