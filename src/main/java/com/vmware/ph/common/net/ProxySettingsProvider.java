package com.vmware.ph.common.net;

/**
 * <p>A provider that returns {@link ProxySettings} on demand.
 * </p>
 *
 */
public interface ProxySettingsProvider {
   /**
    * A provider that always returns {@link ProxySettings#NO_PROXY}.
    */
   ProxySettingsProvider NO_PROXY_SETTINGS = config -> ProxySettings.NO_PROXY;

   /**
    * This method is in charge of providing the proxy settings to be used
    * to reach the server described by the given <i>HttpConnectionConfig</i>.
    * The provided proxy settings should include the protocol scheme used
    * as a communication protocol between client and proxy, the host
    * and port of this proxy, as well as credentials that should be presented to
    * it.
    * @param httpConnConfig contains details for the server such as
    * host, port, and connection timeouts.
    * @return an instance of {@link com.vmware.ph.common.net.ProxySettings}
    * that should hold settings for a proxy that will be used as an intermediate
    * HTTP gateway to the intended server. If no proxy should be used,
    * {@link ProxySettings#NO_PROXY} should be returned.
    */
   ProxySettings getProxySettings(HttpConnectionConfig httpConnConfig);
}
