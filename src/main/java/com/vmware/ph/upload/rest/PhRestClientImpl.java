/*
 * Wraps one CloseableHttpClient that talks to the upload server. Each request method builds a URL
 * by appending a path to serverBasePath, adds collectorId, instanceId and the library version as
 * query parameters, and executes the request. It then maps the status: a 500 body is parsed as a
 * ServiceException, other unexpected statuses go through handleGenericProblem, and I/O failures
 * become ConnectionException. The client is built from a builder that the instance keeps;
 * setProxySettings closes the client and rebuilds it from that builder, and close releases it.
 */
package com.vmware.ph.upload.rest;

import com.fasterxml.jackson.core.JsonParseException;
import com.vmware.ph.LibVersion;
import com.vmware.ph.common.json.JsonSerializer;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.exceptions.collector.InvalidCollectorException;
import com.vmware.ph.model.exceptions.ExceptionType;
import com.vmware.ph.model.exceptions.ServiceException;
import com.vmware.ph.upload.HttpClientSetup;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.model.UploadDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.annotation.ThreadSafe;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to encapsulate all REST communications with upload server. Exceptions while communicating
 * with the server are interpreted here and the user of this class does not have to know all HTTP/etc. exceptions which
 * could be thrown.
 *
 * The same object is safe to be used from multiple threads. The requests are sent to
 * serverBasePath + manifest (GET), serverBasePath + send (POST) and serverBasePath + upload_request (POST).
 */
@ThreadSafe
public class PhRestClientImpl implements PhRestClient {
   private static final Logger log = LoggerFactory.getLogger(PhRestClientImpl.class);
   /**
    * Logged when reading the error body fails, before falling back to
    * GENERIC_REQUEST_FAILED_MESSAGE.
    */
   private static final String EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM = "Exception while trying to build human readable message for another connection problem. Cause: ";
   /**
    * Filled with the status code and reason phrase, for example 404 and "Not Found" give "Request
    * failed with 404:Not Found".
    */
   private static final String GENERIC_REQUEST_FAILED_MESSAGE = "Request failed with %s:%s";
   public static final String SERVER_TIME_CONTEXT_PATH = "server_time";
   private static final String UPLOAD_REQUEST_CONTEXT_PATH = "upload_request";
   private static final String MANIFEST_CONTEXT_PATH = "manifest";
   private static final String SEND_CONTEXT_PATH = "send";
   /**
    * Caps the error body copied into an exception message at 16 KiB.
    */
   private static final int ERROR_MESSAGE_MAX_SIZE_IN_BYTES = 16384;

   /**
    * Kept so that setProxySettings can reconfigure and rebuild the client from the same builder.
    */
   private final HttpClientBuilder httpClientBuilder;

   /**
    * Not final because setProxySettings replaces it with a newly built client.
    */
   private CloseableHttpClient phServerClient;
   private final String serverBasePath;
   private final HttpConnectionConfig connectionConfig;

   private ProxySettings proxySettings;

   /**
    * Initializes new RestClient instance.
    *
    * @param serverBasePath the address and path of server. For example "https://localhost:8089/phappliance/api/v1/"
    * @param proxySettings Pass null to ignore/reset proxy.
    * @param connConfig the configuration for the connection. Must not be null.
    */
   public PhRestClientImpl(String serverBasePath, ProxySettings proxySettings, HttpConnectionConfig connConfig) {
      this(serverBasePath, proxySettings, HttpClientBuilder.create(), connConfig);
   }

   /**
    * Base path, builder and connection config must be non-null; proxy settings may be null,
    * meaning no proxy.
    */
   PhRestClientImpl(String serverBasePath, ProxySettings proxySettings, HttpClientBuilder builder, HttpConnectionConfig connConfig) {
      Validate.notNull(serverBasePath);
      Validate.notNull(builder);
      Validate.notNull(connConfig);

      this.serverBasePath = serverBasePath;
      this.proxySettings = proxySettings;
      this.httpClientBuilder = builder;
      this.connectionConfig = connConfig;

      // The client is built eagerly, so the first request needs no extra setup.
      this.phServerClient = createHttpClient();
   }

   private CloseableHttpClient createHttpClient() {
      log.trace("Rebuilding the underlying HTTP client...");

      // A fresh provider on each build keeps credentials from an earlier proxy out of the new
      // client.
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      HttpClientSetup.setupHttpClientBuilder(this.httpClientBuilder, connectionConfig, proxySettings, credentialsProvider);

      CloseableHttpClient client = this.httpClientBuilder.build();
      log.trace("Underlying HTTP client is built.");
      return client;
   }

   @Override
   public String getManifest(String collectorId, String instanceId) throws ConnectionException {
      URIBuilder uriBuilder = null;
      try {
         // The path is appended as plain text, so the base path needs its trailing slash:
         // ".../api/v1/" gives ".../api/v1/manifest".
         uriBuilder = new URIBuilder(serverBasePath + MANIFEST_CONTEXT_PATH);
         uriBuilder.setParameter("collectorId", collectorId);
         uriBuilder.setParameter("instanceId", instanceId);
         uriBuilder.setParameter("v", LibVersion.getFullVersion());
      } catch (URISyntaxException e) {
         // A base path that cannot form a URI surfaces as a Bug instead of a ConnectionException.
         throw new Bug(e.getMessage(), e);
      }

      String resourcePath = uriBuilder.toString();

      log.debug("Executing request: {}", resourcePath);

      HttpGet manifestHttpRequest = new HttpGet(resourcePath);
      manifestHttpRequest.setHeader("accept", "text/plain");
      CloseableHttpResponse response = null;
      try {
         response = phServerClient.execute(manifestHttpRequest);

         StatusLine status = response.getStatusLine();
         int statusCode = status.getStatusCode();
         log.debug("Status code: {}", status);

         // handlePhServerException throws when the body holds a ServiceException; otherwise it
         // returns and the 500 is reported by the check below.
         if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
            handlePhServerException(response);
         }

         // Only 200 succeeds here; handleGenericProblem always throws, so the code below runs only
         // for 200.
         if (statusCode != HttpStatus.SC_OK) {
            handleGenericProblem(response, status, statusCode);
         }
         if (response.getEntity() == null) {
            // It should never occur
            throw new Bug("response.getEntity should not be null in case of SC_OK http status");
         }

         // UTF-8 is used when the response does not name a charset.
         return EntityUtils.toString(response.getEntity(), "UTF-8");
      } catch (IOException e) {
         throw new ConnectionException(e);
      } catch (RuntimeException e) {
         // Logs the URL and rethrows, so server-reported and Bug exceptions keep their type.
         log.warn("Failed to execute request: " + resourcePath);
         throw e;
      } finally {
         // Runs on success and on every exception, so the request and response are released either
         // way.
         manifestHttpRequest.reset();
         IOUtils.closeQuietly(response);
      }
   }

   /**
    * Any 2xx status is success. The data stream is consumed and closed by the request.
    */
   @Override
   public void send(String collectorId, String instanceId, InputStream data, long size, boolean compressed)
         throws ConnectionException {
      URIBuilder uriBuilder = null;
      try {
         uriBuilder = new URIBuilder(serverBasePath + SEND_CONTEXT_PATH);
         uriBuilder.setParameter("collectorId", collectorId);
         uriBuilder.setParameter("instanceId", instanceId);
         uriBuilder.setParameter("v", LibVersion.getFullVersion());
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }
      String resourcePath = uriBuilder.toString();

      log.debug("Executing request: {}", resourcePath);

      HttpPost postRequest = new HttpPost(resourcePath);
      // The stream is sent as is, with the given size as the length; a negative size marks the
      // length as unknown.
      InputStreamEntity entity = new InputStreamEntity(data, size);
      if (compressed) {
         // This only labels the body as gzip; the caller must pass data that is already
         // compressed.
         entity.setContentEncoding("gzip");
      }
      postRequest.setEntity(entity);
      CloseableHttpResponse response = null;
      try {
         response = phServerClient.execute(postRequest);

         StatusLine status = response.getStatusLine();
         int statusCode = status.getStatusCode();
         log.debug("Send request's status code: {}", status);

         if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            handlePhServerException(response);
         }
         // Integer division accepts any 2xx: 204 / 100 = 2 succeeds, while 302 / 100 = 3 is
         // reported as a problem.
         if (statusCode / 100 != 2) {
            handleGenericProblem(response, status, statusCode);
         }
      } catch (IOException e) {
         throw new ConnectionException(e);
      } finally {
         postRequest.reset();
         IOUtils.closeQuietly(response);
      }
   }

   @Override
   public UploadDetails sendUploadRequest(String collectorId, String instanceId, String uploadId, long fileSize) throws ConnectionException {
      URIBuilder uriBuilder = null;
      try {
         uriBuilder = new URIBuilder(this.serverBasePath + UPLOAD_REQUEST_CONTEXT_PATH);
         uriBuilder.setParameter("collectorId", collectorId);
         uriBuilder.setParameter("uploadId", uploadId);
         uriBuilder.setParameter("instanceId", instanceId);
         uriBuilder.setParameter("size", Long.toString(fileSize));
         uriBuilder.setParameter("v", LibVersion.getFullVersion());
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }
      String resourcePath = uriBuilder.toString();

      log.debug("Executing request: {}", resourcePath);

      HttpPost postRequest = new HttpPost(resourcePath);
      postRequest.setHeader("accept", "application/json");
      CloseableHttpResponse response = null;
      UploadDetails uploadDetails = null;

      try {
         response = phServerClient.execute(postRequest);

         StatusLine status = response.getStatusLine();
         int statusCode = status.getStatusCode();
         log.debug("Create UploadDetails request's status code: {}", status);

         if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            handlePhServerException(response);
         } else if (statusCode == HttpStatus.SC_CONFLICT) {
            return null;
         }

         // Only 201 counts as success for an upload request.
         if (statusCode != HttpStatus.SC_CREATED) {
            handleGenericProblem(response, status, statusCode);
         }

         if (response.getEntity() == null) {
            // It should never occur
            throw new Bug("response.getEntity should not be null in case of SC_CREATED http status");
         }

         // The body is parsed as JSON into UploadDetails; a parse failure is an IOException and
         // becomes a ConnectionException.
         try (final InputStream inputStream = response.getEntity().getContent()) {
            uploadDetails = JsonSerializer.readObject(inputStream, UploadDetails.class);

         }

      } catch (IOException e) {
         throw new ConnectionException(e);
      } finally {
         postRequest.reset();
         IOUtils.closeQuietly(response);
      }

      return uploadDetails;
   }

   @Override
   public void close() {
      try {
         phServerClient.close();
      } catch (IOException e) {
         log.error("Error closing the underlying HttpClient while closing the PhRestClient." +
                   "This may result in resource leak and may be caused by bug in the code. Check the exception cause and" +
                   " if needed reconsider the HTTP request logic. Continuing as if nothing happened.", e);
      }
   }

   @Override
   public synchronized void setProxySettings(ProxySettings proxySettings) {
      log.debug("Setting new proxy settings {}", proxySettings);

      Validate.notNull(proxySettings);

      this.proxySettings = proxySettings;
      // We reattach the proxy settings to the client and therefore we must rebuild it
      // otherwise the setting could not be applied.
      if (this.phServerClient != null) {
         IOUtils.closeQuietly(this.phServerClient);
      }
      // The rebuild reruns HttpClientSetup on the same builder, which replaces or clears the proxy
      // set before.
      this.phServerClient = createHttpClient();
   }

   /**
    * Throws when the body parses as a ServiceException; returns quietly when there is no body or
    * it is not valid JSON, leaving the caller's status check to throw.
    */
   private void handlePhServerException(HttpResponse response) throws IOException {
      final HttpEntity responseEntity = response.getEntity();
      if (responseEntity == null) {
         return;
      }

      try (final InputStream inputStream = response.getEntity().getContent()) {
         final ServiceException serviceException =
                 JsonSerializer.readObject(inputStream, ServiceException.class);

         // Only the InvalidCollector type maps to its own exception; every other type becomes a
         // RuntimeException with the server's message.
         if (serviceException.getExceptionType() == ExceptionType.InvalidCollector) {
            throw new InvalidCollectorException(serviceException.getMessage());
         }

         throw new RuntimeException(serviceException.getMessage());
      } catch (JsonParseException e) {
         log.warn("The HTTP response's status is " + HttpStatus.SC_INTERNAL_SERVER_ERROR + ", but there's no instance of type "
                 + ServiceException.class.getSimpleName()
                 + " in the body. This means an unknown exception was thrown by the server.");
      }
   }

   /**
    * Never returns normally: it builds a message from the response and always throws.
    */
   private void handleGenericProblem(HttpResponse response, StatusLine status, int statusCode) throws ConnectionException {
      String exceptionMessage;
      try {
         exceptionMessage = buildExceptionMessage(response);
      } catch (IOException e) {
         log.warn(EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM + e.getMessage(), e);
         exceptionMessage = String.format(GENERIC_REQUEST_FAILED_MESSAGE, statusCode, status.getReasonPhrase());
      }

      // Proxy authentication and request timeouts are reported as connection problems.
      if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED
            || statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
         // 407 and 408 become ConnectionException; any other status, such as 503, becomes a
         // RuntimeException carrying "Request failed: 503 Service Unavailable" plus the body.
         throw new ConnectionException(exceptionMessage);
      } else {
         throw new RuntimeException(exceptionMessage);
      }
   }

   /**
    * Produces "Request failed: <code> <reason>", followed by "; Reason:" and up to 16 KiB of the
    * body when an entity is present.
    */
   private String buildExceptionMessage(HttpResponse response) throws IOException {
      StatusLine status = response.getStatusLine();
      StringBuilder exceptionMessage = new StringBuilder("Request failed: ");
      exceptionMessage.append(status.getStatusCode()).append(" ").append(status.getReasonPhrase());
      HttpEntity responseEntity = response.getEntity();
      if (responseEntity != null) {
         exceptionMessage.append("; Reason: \n");
         // The header value, when present, is passed on as the charset for decoding the body.
         String contentEncoding = responseEntity.getContentEncoding() == null ? null
               : responseEntity.getContentEncoding().getValue();
         try (final InputStream contentStream = responseEntity.getContent()) {
            String errorCause = readFirstBytes(contentStream, ERROR_MESSAGE_MAX_SIZE_IN_BYTES,
                  contentEncoding);
            exceptionMessage.append(errorCause);
         }
      }
      return exceptionMessage.toString();
   }

   /**
    * Does a single read, so the result can be shorter than maxLength even when more data follows.
    */
   static String readFirstBytes(InputStream inputStream, int maxLength, String encoding) throws IOException {
      byte[] buffer = new byte[maxLength];
      int bytesRead = inputStream.read(buffer);
      // An empty body returns an empty string instead of failing.
      if (bytesRead == -1) {
         return "";
      }
      if (encoding == null) {
         // Without a given encoding the bytes are decoded as UTF-8.
         encoding = "UTF-8";
      }
      return new String(buffer, 0, bytesRead, encoding);
   }
}
