/*
 * Reads the library version once, when the class is initialized, from the lib-version.properties
 * resource beside this class and gives every caller that cached value. A read failure there
 * surfaces as an error the first time the class is used.
 */
package com.vmware.ph;

import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of this library, as the build declares it.
 */
public class LibVersion {
   private static final String FULL_VERSION = loadVersion();

   private LibVersion() {
   }

   public static String getFullVersion() {
      return FULL_VERSION;
   }

   private static String loadVersion() {
      try (InputStream in = LibVersion.class.getResourceAsStream("lib-version.properties")) {
         Properties props = new Properties();
         props.load(in);
         // Null when the resource has no version key.
         return props.getProperty("version");
      } catch (IOException e) {
         throw new Bug("The lib-version.properties resource that the build writes cannot be read.", e);
      }
   }
}
