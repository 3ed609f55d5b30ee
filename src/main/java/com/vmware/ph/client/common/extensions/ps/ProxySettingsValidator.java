package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

/**
 * Tells whether a resource can be reached with the given proxy settings.
 */
public interface ProxySettingsValidator {

   boolean isValid(ProxySettings proxySettings, HttpConnectionConfig connectionConfig);
}
