/*
 * Checks WPAD proxy discovery and its helpers. The PAC script is a local file: URL returned by the
 * supplier, and its answer is a fixed string. WpadProxyProvider turns each PROXY entry into an
 * option with the origin "WPAD" and skips DIRECT. The Utils helpers convert a java.net.Proxy and
 * walk up a domain name, stopping before a public suffix.
 */
package com.vmware.ph.client.common.extensions.ps.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WpadDiscoveryTest {

   private static final URI PLATFORM = URI.create("http://api.example/api/v1/");

   @TempDir
   File folder;

   private URL pacScript(String answer) throws Exception {
      File script = new File(folder, "wpad.dat");
      // FindProxyForURL ignores its arguments and returns the answer, so the answer alone decides
      // the options.
      Files.write(script.toPath(), ("function FindProxyForURL(url, host) { return \"" + answer + "\"; }").getBytes("UTF-8"));
      return script.toURI().toURL();
   }

   @Test
   void pacScriptFoundByTheDiscovererYieldsItsProxies() throws Exception {
      URL script = pacScript("PROXY proxy-1.example:3128; PROXY proxy-2.example:8080; DIRECT");
      // The supplier stands in for the network lookup of the script, and PLATFORM is the URL whose
      // proxies are asked for.
      List<ProxySettingsWithOrigin> options = new ArrayList<>(new WpadProxyProvider(PLATFORM, () -> script).getOptions());
      // The answer has three entries, and only the two PROXY entries become options.
      assertEquals(2, options.size());
      assertEquals("proxy-1.example", options.get(0).getHostname());
      assertEquals(3128, options.get(0).getPort());
      assertEquals("WPAD", options.get(0).getOrigin());
      assertEquals("proxy-2.example", options.get(1).getHostname());
   }

   @Test
   void noPacScriptOrADirectAnswerYieldsNoProxy() throws Exception {
      // A supplier that finds no script gives no options.
      assertTrue(new WpadProxyProvider(PLATFORM, () -> null).getOptions().isEmpty());
      URL direct = pacScript("DIRECT");
      assertTrue(new WpadProxyProvider(PLATFORM, () -> direct).getOptions().isEmpty());
      // Converting a SOCKS proxy gives no settings.
      assertTrue(Utils.toProxySettings(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("socks.example", 1080)), "JAVA").isEmpty());
   }

   @Test
   void domainWalkStopsBeforeAPublicSuffix() {
      List<String> walked = new ArrayList<>();
      String domain = "host.dept.example.co.uk";
      // Each call drops the leftmost label. Here the walk yields dept.example.co.uk and
      // example.co.uk, then null, because the next step would be the public suffix co.uk.
      while ((domain = Utils.getNextLevelNonPublicDomain(domain)) != null) {
         walked.add(domain);
      }
      assertEquals(List.of("dept.example.co.uk", "example.co.uk"), walked);
      // "example.com" would step to the public suffix "com", and "localhost" has no parent label,
      // so both give null.
      assertNull(Utils.getNextLevelNonPublicDomain("example.com"));
      assertNull(Utils.getNextLevelNonPublicDomain("localhost"));
   }
}
