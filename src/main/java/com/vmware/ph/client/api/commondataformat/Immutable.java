package com.vmware.ph.client.api.commondataformat;

/**
 * Marks a class whose instances do not change once they are constructed.
 */
public @interface Immutable {
}
