package com.vmware.ph.client.api.commondataformat.types;

/**
 * Marks the objects of the Common Data Format (CDF) that can be serialized and sent.
 */
public interface CdfAble {
}
