package com.vmware.ph.client.common.extensions.ps.discovery;

import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.util.PublicSuffixMatcherLoader;

/**
 * Helpers of the proxy discovery providers.
 */
public class Utils {

   /**
    * How long, in milliseconds, a PAC script candidate may take to connect and to answer.
    */
   static final int PAC_CHECK_TIMEOUT_MILLIS = 3000;

   private Utils() {
   }

   /**
    * An HTTP proxy gives one settings object with its host, port and the given origin. A direct or
    * SOCKS proxy gives none.
    */
   public static List<ProxySettingsWithOrigin> toProxySettings(Proxy proxy, String origin) {
      List<ProxySettingsWithOrigin> result = new ArrayList<>();
      if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
         InetSocketAddress address = (InetSocketAddress) proxy.address();
         result.add(new ProxySettingsWithOrigin(address.getHostString(), address.getPort(), null,
            null, origin));
      }
      return result;
   }

   /**
    * @return the fully qualified name of this machine, or null when its name has no domain
    */
   public static String obtainFqdn() throws UnknownHostException {
      InetAddress localHost = InetAddress.getLocalHost();
      String name = localHost.getCanonicalHostName();
      // Without a reverse name the canonical name is the address itself, which is no domain.
      if (name.indexOf('.') < 0 || name.equals(localHost.getHostAddress())) {
         return null;
      }
      return name;
   }

   /**
    * Drops the first label of the domain, as in a.b.example.com to b.example.com.
    *
    * @return what is left, or null when that would be a public suffix such as com or co.uk
    */
   public static String getNextLevelNonPublicDomain(String domain) {
      int dot = domain.indexOf('.');
      if (dot < 0) {
         return null;
      }
      String parent = domain.substring(dot + 1);
      // The domain root is null for a public suffix, and for a single label.
      if (PublicSuffixMatcherLoader.getDefault().getDomainRoot(parent) == null) {
         return null;
      }
      return parent;
   }

   public static URL constructDnsWpadScriptUrl(String domain) throws MalformedURLException {
      return new URL("http://wpad." + domain + "/wpad.dat");
   }

   /**
    * @return true when the script answers with status 200, reached directly within a short
    *         timeout
    */
   public static boolean checkPacAvailability(URL scriptUrl) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) scriptUrl.openConnection(Proxy.NO_PROXY);
      try {
         connection.setConnectTimeout(PAC_CHECK_TIMEOUT_MILLIS);
         connection.setReadTimeout(PAC_CHECK_TIMEOUT_MILLIS);
         return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
      } finally {
         connection.disconnect();
      }
   }
}
