/*
 * Finds a WPAD PAC script URL by DNS: it gets the local machine's FQDN from an FqdnSource, then
 * walks the domains that Utils.getNextLevelNonPublicDomain derives one after another. For each
 * domain it builds a candidate URL and returns the first one whose script is available. It returns
 * null when there is no FQDN or no candidate is available, throws WpadException when the host name
 * can't be resolved, and skips a candidate whose check fails with an IOException.
 */
package com.vmware.ph.client.common.extensions.ps.discovery.wpad.impl;

import com.vmware.ph.client.common.extensions.ps.discovery.Utils;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.PacScriptDiscoverer;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions.WpadException;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers and verifies availability of a PAC script based on a DNS request.
 */
public class DnsPacScriptDiscoverer implements PacScriptDiscoverer {
    private final static Logger log = LoggerFactory.getLogger(DnsPacScriptDiscoverer.class);

    private final FqdnSource fqdnSource;

    /**
     * A single-method interface, so a lambda or method reference can stand in for the FQDN lookup.
     */
    public interface FqdnSource {

        String obtainFqdn() throws UnknownHostException;
    }

    public DnsPacScriptDiscoverer() {
        // By default the FQDN comes from Utils.obtainFqdn.
        this(Utils::obtainFqdn);
    }

    public DnsPacScriptDiscoverer(FqdnSource fqdnSource) {
        this.fqdnSource = fqdnSource;
    }

    @Override
    public URL discoverPacScript() throws WpadException {
        String fqdn = obtainFqdnForLocalhost();
        if (fqdn == null) {
            return null;
        }
        String domain = fqdn;

        // The FQDN itself is never checked; the first candidate is the domain the helper derives
        // from it, and the loop ends once the helper returns null.
        while ((domain = Utils.getNextLevelNonPublicDomain(domain)) != null) {

            try {
                URL scriptUrl = Utils.constructDnsWpadScriptUrl(domain);
                log.debug("Checking availability of PAC script URL candidate: {}", scriptUrl);
                // The first available candidate wins, so no domain after it is checked.
                if (Utils.checkPacAvailability(scriptUrl)) {
                    log.debug("There is a PAC script, it is accessible and will be used.");
                    return scriptUrl;
                } else {
                    log.debug("There is no PAC script on that URL.");
                }
            } catch (IOException e) {
                // The candidate is skipped and the next domain is tried.
                log.debug("While checking for availability of PAC script candidate.\n" +
                          "There was an exception reading the script content, this" +
                          " may indicate a network problem. The PAC script may be " +
                          "otherwise valid and available but it will be skipped. Worst" +
                          " case scenario is that no proxy will be autodiscovered using " +
                          "WPAD mechanism,  tther proxy-autodiscovery mechanisms may still" +
                          " succeed (and even if they don't your upload may still be " +
                          "successful). Continuing." +
                          "To avoid this warning in the future check your network " +
                          "connectivity (see the exception description that follows).", e);
                continue;
            }
        }

        return null;

    }

   /**
    * Returns the FQDN, returns null when the source reports none, or throws WpadException when the
    * host name can't be resolved.
    */
   private String obtainFqdnForLocalhost() throws WpadException {

      String fqdn;
      try {
         fqdn = fqdnSource.obtainFqdn();
         log.debug("discovered fqdn = " + fqdn);
      } catch (UnknownHostException e) {
         log.error(
            "While looking for this machine's domain, the local computer's hostname couldn't be resolved"
               + " to an address. As a result WPAD autodiscovery through DNS will fail. Check DNS can"
               + " resolve your machine's name.");

         // The error reaches WpadProxySearchStrategy, which rethrows it as a ProxyException.
         throw new WpadException("Can't resolve local host name to an address.", e);
      }

      if (fqdn == null) {
         log.debug(
            "No PAC script could be found on the network because there is no FQDN for the local machine.");
         return null; // same effect as no PAC scripts found
      }
      return fqdn;
   }
}
