package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.extension.ProxyAutodiscoveryExtension;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link ProxyAutodiscoveryExtension} that provides the first
 * valid {@link ProxySettings} from a {@link ProxySettingsWithOriginProvider} and
 * re-builds them once the fresh period has passed. The very first call returns
 * {@link ProxySettings#NO_PROXY}. By default the provider is obtained from
 * {@link ProxyProviderFactory#getDefaultProvider(URI)}.
 */

@ThreadSafe
public class AutodiscoveredProxySettingsProvider implements ProxyAutodiscoveryExtension{
   private static final Logger log = LoggerFactory.getLogger(
      AutodiscoveredProxySettingsProvider.class);
   private static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

   // NOTE: refresh periods less than one hour are considered too expensive and
   // therefore lower values are not allowed.
   public static final long MINIMAL_FRESH_PERIOD =
      TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

   /**
    * Object representing the resource to which proxy authentication should be made.
    * It should be changed to point to the applicable resource, e.g. the URL to which
    * data will be uploaded.
    */
   public static final URI DEFAULT_CONNECTION_TEST_URI = URI.create("http://www.vendor.example");

   private final Collection<String> proxyAuthenticationSchemes;

   private long lastChange;
   private long freshPeriod;
   private AutodiscoveredProxySettingsProviderState providerState =
      AutodiscoveredProxySettingsProviderState.SHOULD_RETURN_NO_PROXY;
   private ProxySettings proxySettings;
   private ProxySettingsWithOriginProvider provider;
   private ProxySettingsValidator validator;

   public AutodiscoveredProxySettingsProvider() {
      provider = ProxyProviderFactory.getDefaultProvider(DEFAULT_CONNECTION_TEST_URI);
      validator = new DefaultProxySettingsValidator(DEFAULT_CONNECTION_TEST_URI);
      freshPeriod = MINIMAL_FRESH_PERIOD;
      proxySettings = ProxySettings.NO_PROXY;
      // MIN_VALUE plus a positive period stays far below the current time, so the first
      // discovering call always refreshes.
      lastChange = Long.MIN_VALUE;
      proxyAuthenticationSchemes = ProxySettings.DEFAULT_PROXY_AUTHENTICATION_SCHEMES;
   }

   /**
    * Constructs an object capable of providing detected proxy settings fresh within
    * freshPeriodMillis milliseconds. The period is limited to a minimum of
    * {@link #MINIMAL_FRESH_PERIOD}.
    *
    * @param freshPeriodMillis
    *    the period in milliseconds during which autodiscovered proxy settings will
    *    not be refreshed
    *
    * @param connectionTestUri
    *    Object representing the resource to which proxy authentication should be made.
    */
   public AutodiscoveredProxySettingsProvider(long freshPeriodMillis, URI connectionTestUri) {
      this(
         freshPeriodMillis,
         connectionTestUri,
         ProxySettings.DEFAULT_PROXY_AUTHENTICATION_SCHEMES);
   }

   /**
    * Constructs an object capable of providing detected proxy settings fresh within
    * freshPeriodMillis milliseconds. The period is limited to a minimum of
    * {@link #MINIMAL_FRESH_PERIOD}.
    *
    * @param freshPeriodMillis
    *    the period in milliseconds during which autodiscovered proxy settings will
    *    not be refreshed
    *
    * @param connectionTestUri
    *    Object representing the resource to which proxy authentication should be made.
    * @param proxyAuthenticationSchemes
    *    String schemas which are set on the ProxySettings before their validation.
    */
   public AutodiscoveredProxySettingsProvider(
      long freshPeriodMillis,
      URI connectionTestUri,
      Collection<String> proxyAuthenticationSchemes) {

      this.provider =
         ProxyProviderFactory.getDefaultProvider(connectionTestUri);
      this.validator = new DefaultProxySettingsValidator(connectionTestUri);
      // Example: 60,000 ms is raised to 3,600,000 ms.
      this.freshPeriod = Math.max(MINIMAL_FRESH_PERIOD, freshPeriodMillis);
      this.proxySettings = ProxySettings.NO_PROXY;
      this.lastChange = Long.MIN_VALUE;
      this.proxyAuthenticationSchemes = proxyAuthenticationSchemes;
   }

   @Override
   public synchronized ProxySettings getProxySettings(HttpConnectionConfig connectionConfig) {
      // This only flips the state; discovery starts on the second call.
      if (providerState == AutodiscoveredProxySettingsProviderState.SHOULD_RETURN_NO_PROXY) {
         providerState = AutodiscoveredProxySettingsProviderState.SHOULD_DISCOVER;
         return ProxySettings.NO_PROXY;
      }
      if (!isFresh()) {
         refresh(connectionConfig);
      }
      log.debug("Providing proxy settings {} to the requestor.", proxySettings);
      return proxySettings;
   }

   boolean isFresh() {
      // True means the settings are still fresh and no refresh happens. Example: with a change at
      // 10:00 and a one-hour period, they count as fresh until just before 11:00.
      final boolean fresh = lastChange + freshPeriod > System.currentTimeMillis();
        log.debug(
           "Proxy settings were refreshed for the last time at {}. "
              + "The refresh period is {} milliseconds. Refresh {} happen.",
              dateFormatter.format(new Date(lastChange)),
              freshPeriod,
              fresh ? "will not" : "will");
      return fresh;
   }

   synchronized void refresh(HttpConnectionConfig connectionConfig) {
      log.debug(
         "Refreshing proxy settings with http connection config {}.",
         connectionConfig);
      Collection<ProxySettingsWithOrigin> collection = provider.getOptions();
      proxySettings = getFirstValidProxySettingsInCollection(collection, connectionConfig);

      // The timestamp is taken after validation, so the period starts when discovery ends. A
      // NO_PROXY result is also kept for the full period.
      lastChange = System.currentTimeMillis();
   }

   long getFreshPeriod() {
      return freshPeriod;
   }

   long getLastChange() {
      return lastChange;
   }

   void setProviderForUnitTestOnly(ProxySettingsWithOriginProvider provider) {
      this.provider = provider;
   }

   void setValidatorForUnitTestOnly(ProxySettingsValidator validator) {
      this.validator = validator;
   }

   /**
    * Unlike the constructors and setRefreshPeriod, this skips the minimum.
    */
   void setRefreshPeriodForUnitTest(long freshPeriod) {
      this.freshPeriod = freshPeriod;
   }

   /**
    * Returns the first valid ProxySettings in the given collection.
    * 
    * If no such ps, then the NO_PROXY settings will be returned.
    */
   private ProxySettings getFirstValidProxySettingsInCollection(
      Collection<ProxySettingsWithOrigin> collection,
      HttpConnectionConfig connectionConfig) {

      log.debug(
         "List of proxy settings from which will return the first valid one: {}",
         collection);

      // Order matters: the first valid entry in provider order wins, and an empty collection
      // yields NO_PROXY.
      for (ProxySettingsWithOrigin candidate : collection) {
         assert ProxySettings.DEFAULT_PROXY_AUTHENTICATION_SCHEMES.equals(
            proxySettings.getProxyAuthenticationSchemes());
         // This mutates the provider's objects before validating them.
         candidate.setProxyAuthenticationSchemes(proxyAuthenticationSchemes);

         if (validator.isValid(candidate, connectionConfig)) {
            log.debug("First valid proxy settings are {}.", candidate);

            return candidate;
         }
      }

      log.debug("No valid ProxySettings found, defaulting to NO_PROXY settings.");
      return ProxySettings.NO_PROXY;
   }

   private enum AutodiscoveredProxySettingsProviderState {
      SHOULD_RETURN_NO_PROXY,
      SHOULD_DISCOVER
   }

   /**
    * lastChange is not reset, so cached settings stay until the current period ends, and the new
    * URI is used from the next refresh on.
    */
   @Override
   public void setProxyConnectionTestUri(URI connectionTestUri) {
      this.provider =
         ProxyProviderFactory.getDefaultProvider(connectionTestUri);
      this.validator = new DefaultProxySettingsValidator(
         connectionTestUri);
   }

   /**
    * Only values strictly above MINIMAL_FRESH_PERIOD are kept; anything else is ignored without
    * notice.
    */
   public void setRefreshPeriod(long refreshPeriodMillis) {
      if (refreshPeriodMillis > AutodiscoveredProxySettingsProvider.MINIMAL_FRESH_PERIOD) {
         freshPeriod = refreshPeriodMillis;
      }
   }
}
