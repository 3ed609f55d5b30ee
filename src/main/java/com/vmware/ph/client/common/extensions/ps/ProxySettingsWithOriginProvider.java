package com.vmware.ph.client.common.extensions.ps;

import java.util.Collection;
import java.util.Collections;

/**
 * Offers the proxy settings that may reach a resource, each with the place it was found.
 */
public interface ProxySettingsWithOriginProvider {

   /**
    * Offers the direct connection: settings without a proxy host.
    */
   ProxySettingsWithOriginProvider DIRECT_CONN_PROVIDER =
      () -> Collections.singletonList(new ProxySettingsWithOrigin());

   Collection<ProxySettingsWithOrigin> getOptions();
}
