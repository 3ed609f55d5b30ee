/*
 * Builds a pooled HttpClient connection manager. Its https scheme uses a TLS socket factory
 * limited to the configured protocols and cipher suites, and its http scheme uses plain sockets.
 * Protocols and suites are each read from a ph-prefixed system property, then the matching JVM
 * property, then a built-in default, and are split on commas. All objects are created through
 * ObjectFactory and properties are read through the injected function, so both can be replaced via
 * the package-visible constructor. If the SSL context cannot be initialized, an error is logged
 * and null is returned.
 */
package com.vmware.ph.common;

import java.security.KeyManagementException;
import java.util.Arrays;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating REST client objects that can communicate over SSL or TLS.
 */
public class TlsRestClientBuilderFactory {

   // Logger
   private static final Logger log = LoggerFactory.getLogger(TlsRestClientBuilderFactory.class);

   /**
    *  PH specific property that define which versions of TLS to be used.
    *  Example values: TLSv1.1,TLSv1.2
    */
   private static final String TLS_VERSION_PH_PROPERTY_NAME = "ph.https.protocols";
   /**
    * Property recognized by JVM that defines which versions of TLS to be used.
    */
   private static final String TLS_VERSION_JVM_PROPERTY_NAME = "https.protocols";
   /**
    * Default TLS versions to use if none of the specific properties are defined.
    */
   private static final String DEFAULT_TLS_VERSIONS = "TLSv1.1,TLSv1.2";

   /**
    * PH specific property that define which cipher suites to be used.
    * Example values: TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384
    */
   private static final String CIPHER_SUITES_PH_PROPERTY_NAME    = "ph.https.cipherSuites";
   /**
    * Property recognized by JVM that defines which cipher suites to be used.
    */
   private static final String CIPHER_SUITES_JVM_PROPERTY_NAME   = "https.cipherSuites";
   /**
    * Default cipher suites to use if none of the specific properties are defined.
    */
   private static final String DEFAULT_CIPHER_SUITES             = null;

   /**
    * Creates the SSL context, socket factory, registry and connection manager, in that order.
    */
   private final ObjectFactory objectFactory;

   /**
    * Maps a property name to its value, or null when unset; System::getProperty by default.
    */
   private final Function<String, String> systemProperty;

   public TlsRestClientBuilderFactory() {
      this(new DefaultObjectFactory(), System::getProperty);
   }

   TlsRestClientBuilderFactory(ObjectFactory factoryHelper, Function<String, String> systemProperty) {
      this.objectFactory = factoryHelper;
      this.systemProperty = systemProperty;
   }

   public HttpClientConnectionManager createCustomizedConnectionManager(
         TrustManager[] trustManagers) {

      // Stays null when KeyManagementException is caught, so callers must handle a null result.
      HttpClientConnectionManager connManager = null;

      // Properties are read on every call, so a changed system property affects only managers
      // created afterwards.
      final String[] supportedSslProtocols = split(getConfiguredHttpsProtocols());
      final String[] supportedCipherSuites = split(getConfiguredCipherSuites());

      try {
         final SSLContext sslContext = objectFactory.createSslContext();

         // With trustManagers null the context is used as the factory created it; otherwise it is
         // reinitialized with those trust managers, default key managers and default randomness.
         if (trustManagers != null) {
            sslContext.init(null, trustManagers, null);
         }

         // HttpClient's default hostname verifier is always used; only protocols and suites are
         // configurable.
         final SSLConnectionSocketFactory sslSocketFactory =
               objectFactory.createSSLConnectionSocketFactory(
                     sslContext, supportedSslProtocols, supportedCipherSuites,
                     SSLConnectionSocketFactory.getDefaultHostnameVerifier());

         final Registry<ConnectionSocketFactory> registry =
                 objectFactory.createConnectionSocketFactoryRegistry(sslSocketFactory);
         connManager = objectFactory.createHttpClientConnectionManager(registry);
         log.debug("Created PoolingHttpClientConnectionManager with support of the following "
               + "SSL protocols: " + Arrays.asList(supportedSslProtocols));
      } catch (KeyManagementException e) {
         log.error("It is not possible to create HttpClientConnectionManager with:\n"
               + "TLS enabled protocols: {}'\nCipher suites: {}\nTrust managers: {}.\n"
               + "This means that PhClient will work with the configured by default "
               + "HttpClientConnectionManager.", new Object[] {supportedSslProtocols ,
               supportedCipherSuites , trustManagers }, e);
      }
      return connManager;
   }

   /**
    * Blank input gives null; otherwise spaces around commas are dropped, so "TLSv1.1 , TLSv1.2"
    * gives [TLSv1.1, TLSv1.2]. Spaces at the ends of the whole string are kept.
    */
   private static String[] split(String s) {
      if (TextUtils.isBlank(s)) {
         return null;
      }
      return s.split(" *, *");
   }

   private String getConfiguredHttpsProtocols() {
      return getConfigurationValue(
            TLS_VERSION_PH_PROPERTY_NAME,
            TLS_VERSION_JVM_PROPERTY_NAME,
            DEFAULT_TLS_VERSIONS);
   }

   /**
    * Unlike protocols, there is no default list: with neither property set the result is null, and
    * split keeps it null.
    */
   private String getConfiguredCipherSuites() {
      return getConfigurationValue(
            CIPHER_SUITES_PH_PROPERTY_NAME,
            CIPHER_SUITES_JVM_PROPERTY_NAME,
            DEFAULT_CIPHER_SUITES);
   }

   /**
    * Example: ph.https.protocols set to a blank string and https.protocols set to TLSv1.2 gives
    * TLSv1.2, because blank counts as unset at each step.
    */
   private String getConfigurationValue(String higherPrecedencePropName,
         String lowerPrecedencePropName, String defaultValue) {
      String value = systemProperty.apply(higherPrecedencePropName);
      if (TextUtils.isBlank(value)) {
         value = systemProperty.apply(lowerPrecedencePropName);
      }
      if (TextUtils.isBlank(value)) {
         value = defaultValue;
      }
      return value;
   }

   /**
    * SSLContexts.createDefault supplies an already initialized default context. The registry maps
    * the http and https scheme names to plain and TLS socket factories.
    */
   static class DefaultObjectFactory implements ObjectFactory {

      @Override
      public SSLContext createSslContext() {
         return SSLContexts.createDefault();
      }

      @Override
      public SSLConnectionSocketFactory createSSLConnectionSocketFactory(
            SSLContext sslContext, String[] supportedProtocols,
            String[] supportedCipherSuites, HostnameVerifier hostnameVerifier) {
         return new SSLConnectionSocketFactory(sslContext, supportedProtocols,
               supportedCipherSuites, hostnameVerifier);
      }

      @Override
      public Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry(
            SSLConnectionSocketFactory sslConnectionSocketFactory) {
         return RegistryBuilder.<ConnectionSocketFactory>create()
                .register(
                      "http",
                      PlainConnectionSocketFactory.getSocketFactory())
                .register(
                      "https",
                      sslConnectionSocketFactory)
                .build();
      }

      @Override
      public HttpClientConnectionManager createHttpClientConnectionManager(
            Registry<ConnectionSocketFactory> registry) {
         return new PoolingHttpClientConnectionManager(registry);
      }
   }

   /**
    * Implementations must return non-null values, since createCustomizedConnectionManager uses
    * each result without checks.
    */
   interface ObjectFactory {
      SSLContext createSslContext();
      SSLConnectionSocketFactory createSSLConnectionSocketFactory(
            SSLContext sslContext,
            String[] supportedProtocols,
            String[] supportedCipherSuites,
            HostnameVerifier hostnameVerifier);
      Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry(
            SSLConnectionSocketFactory sslConnectionSocketFactory);
      HttpClientConnectionManager createHttpClientConnectionManager(
            Registry<ConnectionSocketFactory> registry);
   }
}
