/*
 * Configures an Apache HttpClientBuilder from an optional connection config, optional proxy
 * settings and a credentials provider. The builder is told to honour JVM system properties. It
 * then gets a connection manager from TlsRestClientBuilderFactory, with the config's trust
 * managers and socket timeout, and pool limits set on the manager when it supports them. Connect
 * and socket timeouts go into a default RequestConfig. The proxy and its credentials are set when
 * a hostname is given, and cleared otherwise, so calling setup again on the same builder replaces
 * the earlier proxy. createHttpClientBuilder wraps all of this around a fresh builder.
 */
package com.vmware.ph.upload;

import com.vmware.ph.common.TlsRestClientBuilderFactory;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.ConnPoolControl;

public class HttpClientSetup {
   public static void setupHttpClientBuilder(HttpClientBuilder httpClientBuilder,
                                             HttpConnectionConfig connConfig,
                                             ProxySettings proxySettings,
                                             CredentialsProvider credentialsProvider) {
      // Delegates with a new default factory; the package-private overload below lets a different
      // factory be passed in.
      setupHttpClientBuilder(httpClientBuilder, connConfig, proxySettings, credentialsProvider, new TlsRestClientBuilderFactory());
   }

   static void setupHttpClientBuilder(HttpClientBuilder httpClientBuilder,
                                      HttpConnectionConfig connConfig,
                                      ProxySettings proxySettings,
                                      CredentialsProvider credentialsProvider,
                                      TlsRestClientBuilderFactory connMgrFactory) {
      // useSystemProperties() is needed here, otherwise system properties such as
      // -Dhttps.protocols are not taken into account.
      httpClientBuilder.useSystemProperties();

      // Without a config the factory receives null trust managers, and the pool limits and
      // timeouts below are all skipped.
      TrustManager[] tm = connConfig == null ? null : connConfig.getTrustManagers();

      // We have to take care of the maxConnPerRoute and maxConnTotal connection
      // manually because if we pass a connection manager to the builder, it
      // doesn't allow us to set anymore.

      HttpClientConnectionManager connManager = createHttpClientConnectionManager(connMgrFactory, connConfig, tm);
      httpClientBuilder.setConnectionManager(connManager);

      RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

      if (connConfig != null) {
         if (connManager instanceof ConnPoolControl<?>) {
            // Limits apply only when positive, so 0 or a negative value leaves the manager's own
            // default in place.
            if (connConfig.getMaxConnectionsPerRoute() > 0) {
               ((ConnPoolControl<?>) connManager).setDefaultMaxPerRoute(connConfig.getMaxConnectionsPerRoute());
            }
            if (connConfig.getMaxConnectionsTotal() > 0) {
               ((ConnPoolControl<?>) connManager).setMaxTotal(connConfig.getMaxConnectionsTotal());
            }
         } else {
            // Use the value also in the HttpClientBuilder as a "fallback" if the test
            // for the ConnPoolControl fails.
            httpClientBuilder.setMaxConnPerRoute(connConfig.getMaxConnectionsPerRoute());
            httpClientBuilder.setMaxConnTotal(connConfig.getMaxConnectionsTotal());
         }

         // One value serves both timeouts, so a connection timeout of 30000 ms gives a 30 s
         // connect timeout and a 30 s socket timeout.
         requestConfigBuilder.setConnectTimeout(connConfig.getConnectionTimeout()).setSocketTimeout(connConfig.getConnectionTimeout());
      }

      // A null, empty or whitespace-only hostname counts as "no proxy".
      if (proxySettings != null && !StringUtils.isBlank(proxySettings.getHostname())) {
         HttpHost proxy = new HttpHost(proxySettings.getHostname(), proxySettings.getPort(), proxySettings.getScheme());
         if (!StringUtils.isBlank(proxySettings.getUsername())) {
            // Scoping the credentials to the proxy's host and port offers them only to that proxy;
            // credentialsProvider must not be null on this path.
            AuthScope authScope = new AuthScope(proxy);
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword());
            credentialsProvider.setCredentials(authScope, credentials);
         }
         httpClientBuilder.setProxy(proxy);
         requestConfigBuilder.setProxyPreferredAuthSchemes(proxySettings.getProxyAuthenticationSchemes());
      } else {
         // Clears any proxy left on this builder by an earlier setup call.
         httpClientBuilder.setProxy(null);
      }

      // The same provider is installed even without a proxy, so the caller keeps a handle on the
      // credentials this client uses.
      httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

      httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
   }

   public static HttpClientBuilder createHttpClientBuilder(HttpConnectionConfig connConfig,
                                                           ProxySettings proxySettings,
                                                           CredentialsProvider credentialsProvider) {
      HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
      setupHttpClientBuilder(httpClientBuilder, connConfig, proxySettings, credentialsProvider);

      return httpClientBuilder;
   }

   /**
    * The factory builds the manager; when a config is present, its connection timeout is also set
    * as the default socket SO_TIMEOUT.
    */
   private static HttpClientConnectionManager createHttpClientConnectionManager(TlsRestClientBuilderFactory connMgrFactory, HttpConnectionConfig connConfig, TrustManager[] tm) {
      HttpClientConnectionManager connManager = connMgrFactory.createCustomizedConnectionManager(tm);

      if (connConfig != null) {
         /*
          * set socket timeout in ConnectionSocketFactory in addition to the
          * value specified in RequestConfig so that it's applied to socket reads
          */
         int socketTimeout = connConfig.getConnectionTimeout();
         SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(socketTimeout).build();

         // Only pooling and basic managers get the socket config; a manager of any other type is
         // returned unchanged.
         if (connManager instanceof PoolingHttpClientConnectionManager) {
            ((PoolingHttpClientConnectionManager) connManager).setDefaultSocketConfig(socketConfig);
         } else if (connManager instanceof BasicHttpClientConnectionManager) {
            ((BasicHttpClientConnectionManager) connManager).setSocketConfig(socketConfig);
         }
      }
      return connManager;
   }
}
