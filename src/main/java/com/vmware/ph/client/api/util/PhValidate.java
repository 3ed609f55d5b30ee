/*
 * Static argument check that rejects a null value with an IllegalArgumentException naming it.
 */
package com.vmware.ph.client.api.util;

public class PhValidate {

   private PhValidate() {
      // noop
   }

   public static void notNull(Object argument, String argName) {
      if (argument == null) {
         throw new IllegalArgumentException(argName + " must not be null.");
      }
   }
}
