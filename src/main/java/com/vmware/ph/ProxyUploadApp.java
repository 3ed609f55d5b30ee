package com.vmware.ph;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a Jetty proxy on a fixed local port and rewrites the -h url so that its host is
 * unresolvable, which forces the client's traffic through the proxy. It then either runs
 * ConsoleApp with the rewritten arguments or, for start-proxy, keeps serving until the server
 * stops.
 */
public class ProxyUploadApp {
   private static final String START_PROXY_COMMAND = "start-proxy";

   private static final Logger log = LoggerFactory.getLogger(ProxyUploadApp.class);

   private static final int PROXY_HTTP_PORT = 12387;

   // Host given to the client instead of the real api server, so that the client
   // cannot reach the api server directly and has to go through the proxy.
   private static final String UNRESOLVABLE_SERVER = "unresolvable-api.example";

   // Address the proxy forwards to when the real api host is vcsa.vmware.com.
   private static final String VCSA_REVERSE_PROXY_REPLICA = "10.113.53.95";

   // Static so that it is shared with the servlet instances created by Jetty.
   // It is set before the servlet class is used.
   private static volatile String apiServer;

   public static class TestProxyServlet extends ProxyServlet {

      /**
       * Serialization version
       */
      private static final long serialVersionUID = 1L;

      @Override
      protected String rewriteTarget(HttpServletRequest clientRequest) {
         URI requestedUri = URI.create(clientRequest.getRequestURL().toString());
         // Only the unresolvable host is mapped to the real api host. Any other host is forwarded
         // unchanged.
         String targetHost = requestedUri.getHost().equals(UNRESOLVABLE_SERVER) ?
            apiServer : requestedUri.getHost();

         try {
            // The scheme is always http, whatever the client asked for, and the fragment is
            // dropped. Port -1 (none given) leaves the port out. The query is already encoded, so
            // it is appended as the client sent it.
            String query = clientRequest.getQueryString();
            return new URI("http",
                                 requestedUri.getUserInfo(),
                                 targetHost,
                                 requestedUri.getPort(),
                                 requestedUri.getPath(),
                                 null,
                                 null).toString() + (query == null ? "" : "?" + query);
         } catch (URISyntaxException e) {
            throw new RuntimeException("URI format exception caused by a code bug.",
                                       e);
         }
      }

   }

   public static void main(String[] args) throws Exception {
      final boolean successful = execute(args);
      System.exit(successful ? 0 : 2);
   }

   private static boolean execute(String[] args) throws IOException,
         Exception,
         InterruptedException {
      // Taken before "-h" may be appended below.
      final boolean noCommand = args.length == 0;
      int apiServerPosition = ConsoleApp.getOptionValuePosition("-h", args);
      String realApiServerUrl;
      if (apiServerPosition >= 0) {
         realApiServerUrl = args[apiServerPosition];
         // Point the client at an unresolvable host so that it has to use the proxy.
         args[apiServerPosition] = makeUnresolvableUrl(realApiServerUrl);
      } else {
         // No -h option given: use the test api server url and append the option.
         realApiServerUrl = ConsoleApp.loadTestServerUrl();
         // Grows the array by two slots for the "-h" option and its value. Both slots are filled
         // right below.
         args = Arrays.copyOf(args, args.length + 2);
         args[args.length - 2] = "-h";
         apiServerPosition = args.length - 1;
         args[apiServerPosition] = makeUnresolvableUrl(realApiServerUrl);
      }
      log.info("Proxy will forward {} to {}", args[apiServerPosition], realApiServerUrl);

      Server proxyServer = createServer(realApiServerUrl);
      proxyServer.start();

      boolean successful;
      if (args.length > 0 && START_PROXY_COMMAND.equals(args[0])) {
         // Blocks until the server is stopped, so start-proxy only returns once the proxy ends.
         proxyServer.join();
         successful = true;
      } else {
         successful = runConsoleApp(args, proxyServer);
         if (noCommand) {
            System.out.println("additional commands: " + START_PROXY_COMMAND);
         }
      }
      return successful;
   }

   private static boolean runConsoleApp(String[] args, Server proxyServer) throws Exception {
      boolean successful;
      try {
         // The proxy is stopped even if ConsoleApp throws. A failure while stopping is only
         // logged, so it cannot replace the console result or its exception.
         successful = ConsoleApp.execute(args);
      } finally {
         try {
            proxyServer.stop();
         } catch (Exception e) {
            log.error("Ignoring error while stopping proxy server", e);
         }
      }
      return successful;
   }

   private static String makeUnresolvableUrl(String realApiServerUrl) {
      return swapHost(realApiServerUrl, UNRESOLVABLE_SERVER);
   }

   private static String swapHost(String sourceUrl, String newHost) {
      URI realUrl = URI.create(sourceUrl);
      try {
         // The query and the fragment are already encoded, so they are appended as they are.
         return new URI(realUrl.getScheme(),
            realUrl.getUserInfo(),
                        newHost,
                        realUrl.getPort(),
                        realUrl.getPath(),
                        null,
                        null).toString()
               + (realUrl.getRawQuery() == null ? "" : "?" + realUrl.getRawQuery())
               + (realUrl.getRawFragment() == null ? "" : "#" + realUrl.getRawFragment());
      } catch (URISyntaxException e) {
         throw new RuntimeException("URI format exception caused by a code bug.",
                                    e);
      }
   }

   private static Server createServer(String realApiServerUrl) {
      URI realServerUri = URI.create(realApiServerUrl);
      String realApiHost = realServerUri.getHost();
      if (realApiHost.equals("vcsa.vmware.com")) {
         realApiHost = VCSA_REVERSE_PROXY_REPLICA;
      }
      Server server = new Server(PROXY_HTTP_PORT);
      ServletHandler httpHandler = new ServletHandler();
      // Set before the servlet is registered and the server started, because every servlet
      // instance reads this static field.
      apiServer = realApiHost;
      ServletHolder sh = httpHandler.addServletWithMapping(TestProxyServlet.class,
         "/*");
      sh.setInitParameter("maxThreads", "5");
      Handler connectHandler = createConnectHandler(realApiHost, httpHandler);
      server.setHandler(connectHandler);
      return server;
   }

   /**
    * ConnectHandler answers HTTP CONNECT tunnel requests itself and hands all other requests to
    * httpHandler. The parameter shadows the static apiServer field.
    */
   private static Handler createConnectHandler(String apiServer, Handler httpHandler) {
      return new ConnectHandler(httpHandler) {

         @Override
         protected InetSocketAddress newConnectAddress(String host, int port) {
            // Gives tunnelled connections the same host substitution as the servlet. The requested
            // port is kept.
            String targetHost = host.equals(UNRESOLVABLE_SERVER) ? apiServer : host;
            return super.newConnectAddress(targetHost, port);
         }
      };
   }

}
