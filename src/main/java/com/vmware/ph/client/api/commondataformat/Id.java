package com.vmware.ph.client.api.commondataformat;

/**
 * Marks identifiers. {@link Scope} names where an identifier is unique; {@link Scope.Universe}
 * means it is unique everywhere.
 */
public @interface Id {

   public @interface Scope {

      public @interface Universe {
      }
   }
}
