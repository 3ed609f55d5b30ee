/*
 * Finds the first loadable implementation of a service interface through the JDK ServiceLoader,
 * using one shared instance. Implementations that fail to load are logged and skipped, and null is
 * returned when none can be used.
 */
package com.vmware.ph.extension;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionUtil {
   private static final Logger log = LoggerFactory.getLogger(ExtensionUtil.class);
   private static final ExtensionUtil INSTANCE = new ExtensionUtil();

   private ExtensionUtil() {
   }

   public static ExtensionUtil getInstance() {
      return INSTANCE;
   }

   @SuppressWarnings("squid:S1181")
   public <T> T loadExtension(Class<T> extensionClass) {
      log.debug("Loading extension {}", extensionClass);
      ServiceLoader<T> extLoader = ServiceLoader.load(extensionClass);
      Iterator<T> extensionIterator = extLoader.iterator();

      // Each pass asks the iterator for one provider. A ServiceConfigurationError from a broken
      // provider is caught so a later pass can try the next one. There are at most three passes,
      // so after three failures the search stops even if more providers exist.
      boolean possiblyMoreExtensions = true;
      boolean serviceErrorFound = false;
      int numberOfAttempts = 0;

      do {
         try {
            if (extensionIterator.hasNext()) {
               log.debug("Extension is loaded successfully and will be used.");
               return extensionIterator.next();
            } else {
               possiblyMoreExtensions = false;
            }
         } catch (ServiceConfigurationError e) {
            serviceErrorFound = true;
            log.warn("An extension implementation was found, however it couldn't be loaded and won't be used. If there is another extension implementation, it will be used.", e);
         }

         numberOfAttempts++;
      } while (possiblyMoreExtensions && numberOfAttempts < 3);

      // The error flag only chooses between a warning and a debug message. Both paths return null,
      // so callers must check for null.
      if (serviceErrorFound) {
         log.warn("While loading the extension, one or more implementations were found, however they couldn't be loaded. "
            + "This represents a faulty behavior with either the extension usage, or with incorrect extension configuration. Check the preceding exception(s). Returning null.");
      } else {
         log.debug("No extension found. Returning null.");
      }

      return null;
   }
}
