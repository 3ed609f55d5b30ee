/*
 * Collects candidate proxy settings for reaching one platform URI by asking the proxy-vole
 * library, one search strategy at a time, which proxies it would pick for that URI. getOptions
 * walks the strategies from getStrategies in order and converts each proxy returned into settings
 * labelled with its strategy. The results are merged into a LinkedHashSet, which keeps first-seen
 * order and drops entries equal to earlier ones. The constructor sends the library's own logging
 * to this class's debug log before any search runs.
 */
package com.vmware.ph.client.common.extensions.ps.discovery;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.ProxySearch.Strategy;
import com.github.markusbernhardt.proxy.util.Logger.LogBackEnd;
import com.github.markusbernhardt.proxy.util.Logger.LogLevel;
import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOriginProvider;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyVoleProvider implements ProxySettingsWithOriginProvider {

   private static final Logger log = LoggerFactory.getLogger(ProxyVoleProvider.class);

   private final URI platformBaseUri;

   public ProxyVoleProvider(URI platformBaseUri) {
      // The backend is set through a static method of the library's Logger, so each new provider
      // replaces the backend for the whole process.
      configureLogging();
      this.platformBaseUri = platformBaseUri;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      Collection<ProxySettingsWithOrigin> result = new LinkedHashSet<>();
      for (Strategy strategy : getStrategies()) { 
         result.addAll(getSettings(strategy, platformBaseUri));
      }
      return result;
   }

   private List<ProxySettingsWithOrigin> getSettings(Strategy strategy, URI platformUri) {
      // Stays null when the library returns no selector or the search throws; either way this
      // strategy contributes an empty list.
      List<Proxy> possibleProxies = null;
      try {
         ProxySearch proxySearch = new ProxySearch();
         proxySearch.addStrategy(strategy);
         ProxySelector selector = proxySearch.getProxySelector();
         if (selector != null) {
            possibleProxies = selector.select(platformUri);
         }
      } catch (RuntimeException e) {
         // A failure in one strategy is only logged, so getOptions still gathers results from the
         // remaining strategies.
         log.warn("Ignoring unexpected error while retrieving proxy information from " + strategy, e);
      }
      List<ProxySettingsWithOrigin> result = new ArrayList<ProxySettingsWithOrigin>();
      if (possibleProxies != null) {
         for (Proxy javaProxy : possibleProxies) {
            // The strategy's string form becomes the origin label of each setting.
            List<ProxySettingsWithOrigin> strategyResult = Utils.toProxySettings(javaProxy, strategy.toString()); 
            result.addAll(strategyResult);
         }
      }
      log.debug("Strategy {} yielded {}.", strategy, result);
      return result;
   }

   private List<Strategy> getStrategies() {
      List<Strategy> result = new ArrayList<Strategy>();
      result.add(Strategy.JAVA);
      // The IE strategy is asked for only on Windows, between the JVM settings and the environment
      // variables.
      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
         result.add(Strategy.IE);
      }
      result.add(Strategy.ENV_VAR);
      return result;
   }
   
   private void configureLogging() {
      // proxy-vole library has different log API so we need to configure it separately
      com.github.markusbernhardt.proxy.util.Logger.setBackend(new LogBackEnd() {
         
         @Override
         public void log(Class<?> clazz, LogLevel loglevel, String msg, Object... params) {
            log.debug(clazz.getSimpleName()+" "+loglevel+" "+MessageFormat.format(msg, params));
         }

         @Override
         public boolean isLogginEnabled(LogLevel logLevel) {
            // Library messages are passed on only when this class's debug level is enabled.
            return log.isDebugEnabled();
         }
         
      });
   }

}
