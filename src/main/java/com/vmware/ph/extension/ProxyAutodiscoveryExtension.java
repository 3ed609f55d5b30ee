package com.vmware.ph.extension;

import com.vmware.ph.common.net.ProxySettingsProvider;

import java.net.URI;

/**
 * A {@link ProxySettingsProvider} that discovers the proxy settings by itself, checking each
 * candidate against a test resource.
 */
public interface ProxyAutodiscoveryExtension extends ProxySettingsProvider {

   void setProxyConnectionTestUri(URI connectionTestUri);
}
