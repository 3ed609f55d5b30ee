package com.vmware.ph.client.common.extensions.ps.discovery.wpad;

import com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions.WpadException;

import java.net.URL;

/**
 * Finds a PAC script on the network.
 */
public interface PacScriptDiscoverer {

   /**
    * @return the URL of an available PAC script, or null when none is found
    */
   URL discoverPacScript() throws WpadException;
}
