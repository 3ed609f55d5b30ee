/*
 * Builds a composite provider that asks several proxy-setting providers in turn and merges their
 * options. getDefaultProvider lists direct connection first, then proxy-vole discovery, then WPAD.
 * MultiProxyProvider.getOptions walks that list in order and adds each result to an
 * insertion-ordered set, so earlier providers' options come first. A provider that throws a
 * RuntimeException is logged and skipped, and the other providers still contribute.
 */
package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.client.common.extensions.ps.discovery.ProxyVoleProvider;
import com.vmware.ph.client.common.extensions.ps.discovery.WpadProxyProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a convenience static method that returns a preconfigured
 * ProxySettingsWithOriginProvider combining direct connection, proxy-vole and WPAD discovery.
 */
public class ProxyProviderFactory {
   // The order of items in this list defines precedence.
   public static ProxySettingsWithOriginProvider getDefaultProvider(URI platformBaseUri) {
      final List<ProxySettingsWithOriginProvider> providers = new ArrayList<ProxySettingsWithOriginProvider>();
      providers.add(ProxySettingsWithOriginProvider.DIRECT_CONN_PROVIDER);
      // order of providers defines precedence
      providers.add(new ProxyVoleProvider(platformBaseUri));
      providers.add(new WpadProxyProvider(platformBaseUri)); // WPAD is the last resort
      
      return new MultiProxyProvider(providers);
   }
   
   /**
    * Keeps the given list as passed rather than copying it, and getProviders returns that same
    * list.
    */
   static class MultiProxyProvider implements ProxySettingsWithOriginProvider {
       private static final Logger log = LoggerFactory.getLogger(MultiProxyProvider.class);
       
       private final List<ProxySettingsWithOriginProvider> providers;
       
       public MultiProxyProvider(final List<ProxySettingsWithOriginProvider> providers) {
           this.providers = providers;
       }
       
       List<ProxySettingsWithOriginProvider> getProviders() {
           return providers;
       }
       
       @Override
       public Collection<ProxySettingsWithOrigin> getOptions() {
           // A LinkedHashSet keeps first-seen order, and an option equal to one already added
           // keeps its earlier position.
           final Set<ProxySettingsWithOrigin> result = new LinkedHashSet<ProxySettingsWithOrigin>();
           for (final ProxySettingsWithOriginProvider p : providers) {
               try {
                   result.addAll(getProxySettingsFromProvider(p));
               } catch (RuntimeException e) {
                   log.debug("Unexpected error while retrieving proxy settings from provider " + p, e);
               }
           }
           return result;
       }
       
       private Collection<ProxySettingsWithOrigin> getProxySettingsFromProvider(ProxySettingsWithOriginProvider p) {
           final Collection<ProxySettingsWithOrigin> result = p.getOptions();
           log.debug("Discovered proxy settings from provider " + p.getClass().getName() + " = " + result.size());
           for (ProxySettingsWithOrigin proxy : result) {
               // Null entries are skipped only for logging and are still returned and added to the
               // merged set.
               if (proxy != null) log.debug(proxy.toString());
           }
           return result;
       }
   }
}
