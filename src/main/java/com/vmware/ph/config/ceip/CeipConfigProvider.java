package com.vmware.ph.config.ceip;

/**
 * Tells whether the user has agreed to the Customer Experience Improvement Program (CEIP). No data
 * is sent without that consent.
 */
public interface CeipConfigProvider {

   boolean isCeipEnabled();
}
