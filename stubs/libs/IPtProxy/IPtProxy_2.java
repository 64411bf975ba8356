/*
 * Stand-in for IPtProxy (Tor pluggable transports: Snowflake and Lyrebird), which no package registry serves.
 * It holds the static calls the app's Tor controller makes, written from those calls. No transport runs here:
 * a started transport only listens on a loopback port, which the Tor service stand-in checks before it
 * reports itself ready; a transport that was not started reads port 0.
 */
package IPtProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class IPtProxy_2 {
  private static String stateLocation;
  private static ServerSocket snowflake;
  private static ServerSocket lyrebird;

  private IPtProxy_2() {}

  public static void setStateLocation(String path) { stateLocation = path; }

  public static void startSnowflake(String ice, String url, String front, String ampcache, String sqsQueueURL,
      String sqsCreds, String logFile, boolean logToStateDir, boolean keepLocalAddresses, boolean unsafeLogging,
      long maxPeers) {
    if (snowflake == null) snowflake = listen();
  }

  public static void startLyrebird(String logLevel, boolean enableLogging, boolean unsafeLogging, String proxyURL) {
    if (lyrebird == null) lyrebird = listen();
  }

  public static void stopSnowflake() { snowflake = close(snowflake); }

  public static void stopLyrebird() { lyrebird = close(lyrebird); }

  public static long snowflakePort() { return port(snowflake); }

  public static long webtunnelPort() { return port(lyrebird); }

  public static long obfs4Port() { return port(lyrebird); }

  /** A loopback port that takes connections and closes them. */
  private static ServerSocket listen() {
    try {
      ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Thread accepting = new Thread(() -> {
        while (!server.isClosed()) {
          try (Socket ignored = server.accept()) {
            // The transport is up; nothing is carried.
          } catch (IOException closed) {
            return;
          }
        }
      });
      accepting.setDaemon(true);
      accepting.start();
      return server;
    } catch (IOException e) {
      return null;
    }
  }

  private static ServerSocket close(ServerSocket server) {
    try {
      if (server != null) server.close();
    } catch (IOException ignored) {
    }
    return null;
  }

  private static long port(ServerSocket server) { return server == null ? 0 : server.getLocalPort(); }
}
