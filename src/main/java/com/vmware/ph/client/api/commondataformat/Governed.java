package com.vmware.ph.client.api.commondataformat;

/**
 * Marks data whose content is governed: {@link Value} for values that are sent as they are, and
 * {@link Format} for values whose format is fixed by the Common Data Format.
 */
public @interface Governed {

   public @interface Value {
   }

   public @interface Format {
   }
}
