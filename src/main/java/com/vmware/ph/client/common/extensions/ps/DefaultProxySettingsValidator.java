/*
 * Checks proxy settings by sending one GET request to a fixed URI through an HTTP client built
 * with those settings, and treats only a 200 status as success. isValid configures the stored
 * builder through HttpClientSetup, builds a client, runs the stored request and passes the
 * response to processResponse, which subclasses may override. Any exception makes the result
 * false. The request and builder are fields reused on every call, so the finally block resets the
 * request and closes the response and client before the next call.
 */
package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.HttpClientSetup;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the ProxySettingsValidator interface.
 */
public class DefaultProxySettingsValidator implements ProxySettingsValidator {
   private static final Logger log = LoggerFactory.getLogger(DefaultProxySettingsValidator.class);

   /**
    * The response is valid only when its status equals this value, so a 407 from the proxy or a
    * 404 from the site both give false.
    */
   public static final int EXPECTED_RESPONSE_CODE = 200;

   private final HttpGet validationRequest;
   private final HttpClientBuilder httpClientBuilder;

   /**
    * Create an instance of this class.
    * @param uri - the URI requested through the proxy to test connectivity.
    */
   public DefaultProxySettingsValidator(final URI uri) {
      this(new HttpGet(uri), HttpClientBuilder.create());
   }

   /**
    * Package-private constructor that lets a caller supply its own request and builder instead of
    * the ones made from a URI.
    */
   DefaultProxySettingsValidator(final HttpGet validationRequest,
         final HttpClientBuilder httpClientBuilder) {
      this.validationRequest = validationRequest;
      this.httpClientBuilder = httpClientBuilder;
   }

   @Override
   public boolean isValid(final ProxySettings proxySettings,
         final HttpConnectionConfig connectionConfig) {
      log.debug("Validating proxy settings: {} ", proxySettings);

      // Modifies the HttpClientBuilder instance to set proper proxy settings on it
      HttpClientSetup.setupHttpClientBuilder(
            httpClientBuilder, connectionConfig, proxySettings, new BasicCredentialsProvider());

      CloseableHttpClient httpClient = null;
      CloseableHttpResponse response = null;
      try {
         // A new client is built on each call from the builder just modified, so it carries the
         // proxy settings passed to this call.
         httpClient = httpClientBuilder.build();
         log.debug("Executing request {} with proxy settings {}.", 
               validationRequest, proxySettings);
         response = httpClient.execute(validationRequest);

         final boolean res = processResponse(response);
         log.debug("Result of validating proxySettings {} is '{}'.", 
               proxySettings, res);
         return res;
      } catch (Exception e) {
         // any problem - communication, SSL, authentication, etc. - means
         // these proxy settings are not valid
         log.debug("An exception was caugh while validating proxy settings {} via request {}. " +
               "These proxy settings do not ensure connectivity to the requested site " + 
               "and they will not be used for accessing it.",
               proxySettings, validationRequest, e);
         return false;
      } finally {
         // reset() clears the request's execution state so the same HttpGet can be executed again
         // on the next call.
         validationRequest.reset();
         // The response is closed before the client that produced it, and closeQuietly skips nulls
         // left when build or execute threw first.
         IOUtils.closeQuietly(response, null);
         IOUtils.closeQuietly(httpClient, null);
      }
   }

   /**
    * Protected hook that reads only the status code and never consumes the body.
    */
   protected boolean processResponse(final CloseableHttpResponse response) {
      final int code = response.getStatusLine().getStatusCode();
      log.debug("Validating reachability: {} DONE. Response code {}.", validationRequest, code);
      return code == EXPECTED_RESPONSE_CODE;
   }
}
