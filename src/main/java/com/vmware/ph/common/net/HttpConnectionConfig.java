package com.vmware.ph.common.net;

import javax.net.ssl.TrustManager;

/**
 * Connection limits, the timeout in milliseconds and the trust managers of an HTTP client. Null
 * trust managers mean the platform's defaults.
 */
public class HttpConnectionConfig {
   private final int maxConnectionsPerRoute;
   private final int maxConnectionsTotal;
   private final int connectionTimeout;
   private final TrustManager[] trustManagers;

   public HttpConnectionConfig(int maxConnectionsPerRoute, int maxConnectionsTotal,
                               int connectionTimeout, TrustManager[] trustManagers) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      this.maxConnectionsTotal = maxConnectionsTotal;
      this.connectionTimeout = connectionTimeout;
      this.trustManagers = trustManagers;
   }

   public int getMaxConnectionsPerRoute() {
      return maxConnectionsPerRoute;
   }

   public int getMaxConnectionsTotal() {
      return maxConnectionsTotal;
   }

   public int getConnectionTimeout() {
      return connectionTimeout;
   }

   public TrustManager[] getTrustManagers() {
      return trustManagers;
   }
}
