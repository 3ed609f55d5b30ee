package com.vmware.ph.client.api.commondataformat;

/**
 * Marks a parameter or a return value that may be null.
 */
public @interface Nullable {
}
