/*
 * Checks AutodiscoveredProxySettingsProvider with discovery and validation replaced by lambdas
 * that offer fixed options and record the hostname of each validated option. The tests show that
 * the first call answers NO_PROXY and that the second call runs discovery. That second call takes
 * the first option the validator accepts, or NO_PROXY when none is accepted, and later calls
 * within the fresh period reuse the choice.
 */
package com.vmware.ph.client.common.extensions.ps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.ph.common.net.ProxySettings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AutodiscoveredProxySettingsProviderTest {

   private final AutodiscoveredProxySettingsProvider provider = new AutodiscoveredProxySettingsProvider(
         AutodiscoveredProxySettingsProvider.MINIMAL_FRESH_PERIOD, URI.create("http://localhost:1/server_time"));
   private final List<String> validated = new ArrayList<>();

   private void offer(ProxySettingsWithOrigin... options) {
      provider.setProviderForUnitTestOnly(() -> Arrays.asList(options));
      // The validator rejects a null hostname, which the no-argument ProxySettingsWithOrigin
      // gives, and accepts only names starting with "valid".
      provider.setValidatorForUnitTestOnly((settings, config) -> {
         validated.add(settings.getHostname());
         return settings.getHostname() != null && settings.getHostname().startsWith("valid");
      });
   }

   @Test
   void discoveryStartsWithTheSecondCallAndChoosesTheFirstValidOption() {
      ProxySettingsWithOrigin firstValid = new ProxySettingsWithOrigin("valid-1.example", 3128, null, null, "ENV_VAR");
      offer(new ProxySettingsWithOrigin(), new ProxySettingsWithOrigin("invalid.example", 3128, null, null, "JAVA"),
            firstValid, new ProxySettingsWithOrigin("valid-2.example", 8080, null, null, "WPAD"));

      // The first call answers a direct connection without validating anything.
      assertSame(ProxySettings.NO_PROXY, provider.getProxySettings(null));
      assertSame(firstValid, provider.getProxySettings(null));
      // Validation stops at the first accepted option, so valid-2.example is never checked.
      assertEquals(Arrays.asList(null, "invalid.example", "valid-1.example"), validated);

      // Within the fresh period the choice is kept without another discovery.
      assertSame(firstValid, provider.getProxySettings(null));
      // The count stays at 3, so the reused choice was not validated again.
      assertEquals(3, validated.size());
   }

   @Test
   void withoutAValidOptionTheConnectionIsDirect() {
      offer(new ProxySettingsWithOrigin("invalid.example", 3128, null, null, "JAVA"));
      // This first call only leads up to discovery, which the second call performs.
      provider.getProxySettings(null);
      assertSame(ProxySettings.NO_PROXY, provider.getProxySettings(null));
   }
}
