package com.vmware.ph.upload.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Knows the api server url of each environment, as client-config.properties on the class path
 * gives it.
 */
public class UploadServiceBuilder {

   private static final String CLIENT_CONFIG_RESOURCE = "client-config.properties";

   public enum Environment {
      TESTING("ph-test-server.url");

      private final String serverUrlKey;

      Environment(String serverUrlKey) {
         this.serverUrlKey = serverUrlKey;
      }
   }

   /**
    * @return the url of the environment's api server, or null when the configuration does not
    *         name one
    */
   public static String getServerUrl(Environment env) {
      try (InputStream in =
               UploadServiceBuilder.class.getClassLoader().getResourceAsStream(CLIENT_CONFIG_RESOURCE)) {
         if (in == null) {
            return null;
         }
         Properties props = new Properties();
         props.load(in);
         return props.getProperty(env.serverUrlKey);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
