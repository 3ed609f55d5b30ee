package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

/**
 * Turns a CDF object into the bytes of one buffered record.
 */
public interface DataProcessor {

   byte[] process(CdfAble cdf);
}
