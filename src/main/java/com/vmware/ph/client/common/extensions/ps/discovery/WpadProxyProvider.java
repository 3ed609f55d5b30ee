/*
 * Turns the proxies that WPAD yields for the platform base URI into proxy settings labelled with
 * the origin "WPAD". getOptions delegates to getSettings, which builds a WpadProxySearchStrategy
 * around the configured PacScriptDiscoverer, asks it for a selector, selects proxies for the URI
 * and converts each one through Utils.toProxySettings. A RuntimeException or ProxyException raised
 * during discovery is logged and ends in an empty result instead of reaching the caller.
 */
package com.vmware.ph.client.common.extensions.ps.discovery;

import com.github.markusbernhardt.proxy.ProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOriginProvider;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.PacScriptDiscoverer;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.WpadProxySearchStrategy;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.impl.DnsPacScriptDiscoverer;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether a PAC script is available through the WPAD discovery mechanism and, if so,
 * gets proxies for the platform base URI from it.
 * <p>
 * By default the PAC script is discovered through DNS.
 */
public class WpadProxyProvider implements ProxySettingsWithOriginProvider {

   private final static Logger log = LoggerFactory.getLogger(WpadProxyProvider.class);

   private final URI platformBaseUri;
   private final PacScriptDiscoverer pacScriptDiscoverer;

   /**
    * Uses DNS-based PAC script discovery by default.
    */
   public WpadProxyProvider(URI platformBaseUri) {
      this(platformBaseUri, new DnsPacScriptDiscoverer());
   }

   /**
    * Package-private, so code in this package can supply a different PacScriptDiscoverer.
    */
   WpadProxyProvider(URI platformBaseUri, PacScriptDiscoverer pacScriptDiscoverer) {
      this.platformBaseUri = platformBaseUri;
      this.pacScriptDiscoverer = pacScriptDiscoverer;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      // A LinkedHashSet keeps the order from getSettings but drops any settings that compare equal
      // to an earlier entry.
      Collection<ProxySettingsWithOrigin> result = new LinkedHashSet<>();

      result.addAll(getSettings());

      return result;
   }

   private Collection<? extends ProxySettingsWithOrigin> getSettings() {
      log.debug("Getting proxy settings through WPAD for URI {}", platformBaseUri);
      // Stays null when no selector is found or an exception is caught, so the conversion loop
      // below is skipped and an empty list is returned.
      List<Proxy> possibleProxies = null;

      try {
         // A new strategy is built on every call, so the selector it caches is not reused across
         // calls and discovery runs again each time.
         ProxySearchStrategy wpadProxySearchStrategy = new WpadProxySearchStrategy(pacScriptDiscoverer);
         ProxySelector selector = wpadProxySearchStrategy.getProxySelector();

         if (selector != null) {
            log.debug("WPAD proxy selector is obtained. Selecting URI {} ", platformBaseUri);
            // Proxies are selected for the platform base URI only, so the list reflects what the
            // PAC script decides for that one URI.
            possibleProxies = selector.select(platformBaseUri);
            log.info("WPAD proxies found: {}", possibleProxies);
         } else {
            log.info("No WPAD proxies were found. No worries. Continuing with other proxy auto-discovery algorithms.");
         }
      } catch (RuntimeException e) {
         // Unexpected errors are logged and ignored.
         log.debug("Caught an unexpected error", e);
         log.warn(
            "Ignoring unexpected error while retrieving proxy information from WPAD search strategy: " +
               "{}", e.getMessage());
      } catch (ProxyException e) {
         // ProxyException doesn't halt the operation.
         log.debug("Caught an exception while obtaining selector for WPAD.", e);
         log.warn("No WPAD proxy settings will be yielded. Cause: {}", e.getMessage());
      }

      List<ProxySettingsWithOrigin> result = new ArrayList<>();

      if (possibleProxies != null) {
         for (Proxy proxy : possibleProxies) {
            log.trace("Processing proxy {}", proxy);
            // A single proxy can expand to several settings, and all of them are appended in list
            // order.
            List<ProxySettingsWithOrigin> strategyResult =
               Utils.toProxySettings(proxy, "WPAD");

            log.trace("Adding List<ProxySettingsWithOrigin> to the end result {}", strategyResult);
            result.addAll(strategyResult);
         }
      }

      log.debug("WPAD strategy yielded {}.", result);
      return result;
   }
}
