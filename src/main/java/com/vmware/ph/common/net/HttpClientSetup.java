/*
 * Configures an Apache HttpClientBuilder from an optional connection config, optional proxy
 * settings and a credentials provider. A connection manager built from the config's trust managers
 * is attached first, and then connection limits and timeouts are applied to it. Proxy host and
 * credentials come next, and the request config collected along the way is installed last.
 * createHttpClientBuilder wraps this for a fresh builder.
 */
package com.vmware.ph.common.net;

import com.vmware.ph.common.TlsRestClientBuilderFactory;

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
            HttpConnectionConfig connectionConfig, ProxySettings proxySettings,
            CredentialsProvider credentialsProvider) {
        // Delegates with a new default factory; the package-private overload lets callers in this
        // package supply their own factory.
        setupHttpClientBuilder(httpClientBuilder, connectionConfig, proxySettings, credentialsProvider,
                new TlsRestClientBuilderFactory());
    }

    static void setupHttpClientBuilder(HttpClientBuilder httpClientBuilder,
            HttpConnectionConfig connectionConfig, final ProxySettings proxySettings,
            CredentialsProvider credentialsProvider, TlsRestClientBuilderFactory connMgrFactory) {
        // Lets the builder read JVM system properties for settings that are not set explicitly
        // below.
        httpClientBuilder.useSystemProperties();

        // A null config yields null trust managers, and then none of the limits or timeouts below
        // are applied.
        TrustManager[] trustManagers =
                connectionConfig == null ? null : connectionConfig.getTrustManagers();
        HttpClientConnectionManager connManager = createHttpClientConnectionManager(connMgrFactory,
                connectionConfig, trustManagers);
        httpClientBuilder.setConnectionManager(connManager);
        
        final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        
        
        if (connectionConfig != null) {
            // For a pooling manager, values of zero or below are skipped and the pool keeps its
            // own defaults. For example, maxConnectionsPerRoute 0 with maxConnectionsTotal 30
            // changes only the total.
            if (connManager instanceof ConnPoolControl) {  // pooling connection manager
                if (connectionConfig.getMaxConnectionsPerRoute() > 0) {
                    ((ConnPoolControl<?>)connManager).setDefaultMaxPerRoute(
                            connectionConfig.getMaxConnectionsPerRoute());
                }
                if (connectionConfig.getMaxConnectionsTotal() > 0) {
                    ((ConnPoolControl<?>)connManager).setMaxTotal(
                            connectionConfig.getMaxConnectionsTotal());
                }
            } else {  // other types, such as the basic connection manager
                 // For a non-pooling manager, the limits go to the builder unchanged, including
                 // values of zero or below.
                 httpClientBuilder.setMaxConnPerRoute(
                         connectionConfig.getMaxConnectionsPerRoute());
                 httpClientBuilder.setMaxConnTotal(
                      connectionConfig.getMaxConnectionsTotal());
            }
            
            // The single connectionTimeout value is used as both the connect timeout and the
            // socket read timeout, and createHttpClientConnectionManager also sets it as the
            // socket SO_TIMEOUT.
            requestConfigBuilder
                    .setConnectTimeout(connectionConfig.getConnectionTimeout())
                    .setSocketTimeout(connectionConfig.getConnectionTimeout());
        }

        
        //set proxy 
        if ((proxySettings != null) && !StringUtils.isBlank(proxySettings.getHostname())) {
            HttpHost proxy = new HttpHost(proxySettings.getHostname(), proxySettings.getPort(), proxySettings.getScheme());
            
            // Proxy credentials are registered only when a username is given, scoped to the proxy
            // host and port. In that case credentialsProvider must be non-null.
            if (!StringUtils.isBlank(proxySettings.getUsername())) {
                AuthScope proxyAuthScope = new AuthScope(proxy);
                UsernamePasswordCredentials proxyCredentials =
                        new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword());
                credentialsProvider.setCredentials(proxyAuthScope, proxyCredentials);
            }
            httpClientBuilder.setProxy(proxy);
            requestConfigBuilder.setProxyPreferredAuthSchemes(proxySettings.getProxyAuthenticationSchemes());
        } else {
            // Clears any proxy left on a builder that is being set up again.
            httpClientBuilder.setProxy(null);
        }
        
        //set the credentials provider, also when no proxy was specified
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        
        //set default request config
        httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
    }
    
    public static HttpClientBuilder createHttpClientBuilder(HttpConnectionConfig connectionConfig, ProxySettings proxySettings,
            CredentialsProvider credentialsProvider) {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        HttpClientSetup.setupHttpClientBuilder(httpClientBuilder, connectionConfig, proxySettings, credentialsProvider);
        return httpClientBuilder;
    }
    
    /**
     * Asks the factory for a manager built from the trust managers, then applies the timeout as
     * the default socket config. Only the pooling and basic manager types are handled; any other
     * type is returned without a socket config.
     */
    private static HttpClientConnectionManager createHttpClientConnectionManager(
            TlsRestClientBuilderFactory connMgrFactory, HttpConnectionConfig connectionConfig,
            TrustManager[] trustManagers) {
        HttpClientConnectionManager connManager =
                connMgrFactory.createCustomizedConnectionManager(trustManagers);
        if (connectionConfig != null) {
            int socketTimeout = connectionConfig.getConnectionTimeout();
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(socketTimeout).build();
            if (connManager instanceof PoolingHttpClientConnectionManager) {
                ((PoolingHttpClientConnectionManager) connManager)
                        .setDefaultSocketConfig(socketConfig);
            } else if (connManager instanceof BasicHttpClientConnectionManager) {
                ((BasicHttpClientConnectionManager) connManager).setSocketConfig(socketConfig);
            }
        }
        return connManager;
    }

}
