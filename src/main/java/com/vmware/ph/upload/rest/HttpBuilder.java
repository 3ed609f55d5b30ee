/*
 * Fluent builder that collects connection limits, timeout, retry count, trust managers and a proxy
 * source, then creates a REST client and, separately, an executor that retries calls and pushes
 * proxy updates into that client. Each build call reads the current field values, so setters must
 * be called before build.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.Validate;

public class HttpBuilder {

    /**
     * Defaults: 3 retries, 30 connections in total, 10 per route and a 60000 ms timeout. The
     * connection limits are not validated here; in HttpClientSetup, values of zero or below leave
     * a pooling manager at its own defaults.
     */
    protected int maxRetries = 3;
    protected int maxConnectionsTotal = 30;
    protected int maxConnectionsPerRoute = 10;
    protected int connectionTimeout = 60000;   // in milliseconds
    protected final HttpConnectionConfigInstantiator httpConnectionConfigInstantiator;
    protected final String phServerUrl;
    protected ProxySettingsProvider proxySettingsProvider;
    protected TrustManager[] trustManagers = null;

    public HttpBuilder(String phServerUrl) {
        // Starts with no proxy until one of the proxy setters replaces the provider.
        this.proxySettingsProvider = ProxySettingsProvider.NO_PROXY_SETTINGS;
        this.phServerUrl = phServerUrl;
        this.httpConnectionConfigInstantiator = new HttpConnectionConfigInstantiator();
    }

    /**
     * @deprecated Use withProxySettings instead.
     *
     * Specify the proxy provider to be used for this client
     *
     * @param proxySettingsProvider The settings to be used.Note that
     * {@link ProxySettingsProvider#NO_PROXY_SETTINGS} is a valid input.
     *
     * @return this builder
     */
    @Deprecated
    public HttpBuilder withProxyProvider(
            ProxySettingsProvider proxySettingsProvider) {
        this.proxySettingsProvider = proxySettingsProvider;
        return this;
    }

    /**
     * Specify fixed proxy settings to be used for this client.
     *
     * @param proxySettings The settings to be used. Must not be null.
     *
     * @return this builder
     */
    public HttpBuilder withProxySettings(ProxySettings proxySettings) {
        try {
            // Validate.notNull throws NullPointerException, which is rethrown as
            // IllegalArgumentException so a null argument fails like other bad arguments.
            Validate.notNull(proxySettings);
        } catch (NullPointerException npe) {
            throw new IllegalArgumentException(npe);
        }
        // Wraps the fixed settings in a provider that ignores the connection config and always
        // returns them.
        return withProxyProvider(config -> proxySettings);
    }

    /**
     * Specify the max number of retries the client should attempt in case an upload fails.
     *
     * @param maxRetries greater than 0
     *
     * @return this builder
     */
    public HttpBuilder withMaxRetries(int maxRetries) {
        // Rejects zero and negative counts with IllegalArgumentException.
        Validate.isTrue(maxRetries > 0, "The maxRetries argument must be a non-zero, positive interger.");
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * Specify max pooled connections in total for this client.

     * @param maxConnectionsTotal permissible number of total connections
     *
     * @return this builder
     */
    public HttpBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
        this.maxConnectionsTotal = maxConnectionsTotal;
        return this;
    }

    /**
     * Specify max pooled connections per route for this client.
     *
     * @param maxConnectionsPerRoute permissible number of connections per
     * route (where a route is defined as the pair [host,port])
     *
     * @return this builder
     */
    public HttpBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        return this;
    }

    /**
     * Specify connection timeout in milliseconds for this client.
     *
     * @return this builder
     */
    public HttpBuilder withConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    /**
     * Specify the trust managers to be used for this client.
     *
     * @return this builder
     */
    public HttpBuilder withTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
        return this;
    }

    /**
     * Build a new instance of a REST client with the specified parameters.
     */
    public PhRestClient build() {
        HttpConnectionConfig connConfig = buildConnConfig();
        // The provider is asked once here, so the client starts with the settings current at build
        // time.
        ProxySettings ps = proxySettingsProvider.getProxySettings(connConfig);
        return new PhRestClientImpl(phServerUrl, ps, connConfig);
    }

    /**
     * Build a new instance of {@link ProxyAwareHttpExecutor} that updates the
     * proxy settings of the given client.
     */
    public ProxyAwareHttpExecutor buildExecutor(PhRestClient client) {
        HttpConnectionConfig connConfig = buildConnConfig();
        // Unlike build, the executor receives the provider itself plus client::setProxySettings,
        // so it can push newer proxy settings into the given client. It also gets its own newly
        // built config.
        return new ProxyAwareHttpExecutor(maxRetries, proxySettingsProvider, connConfig, client::setProxySettings);
    }

    /**
     * Creates a new config from the current field values on each call, so build and buildExecutor
     * each get a separate instance.
     */
    protected HttpConnectionConfig buildConnConfig() {
        return httpConnectionConfigInstantiator.create(
                maxConnectionsPerRoute,
                maxConnectionsTotal,
                connectionTimeout,
                trustManagers);
    }

    /**
     * Creates {@link HttpConnectionConfig} instances.
     */
    protected static class HttpConnectionConfigInstantiator {

        public HttpConnectionConfig create(
                int maxConnectionsPerRoute, int maxConnectionsTotal, int connectionTimeout, TrustManager[] trustManagers) {
            return new HttpConnectionConfig(maxConnectionsPerRoute, maxConnectionsTotal, connectionTimeout, trustManagers);
        }

    }

}
