/*
 * Stand-in for IPtProxy (Tor pluggable transports: Snowflake and Lyrebird), which no package registry serves.
 * It holds the static calls the app's Tor controller makes, written from those calls. No transport runs here:
 * no port is listening, so each port reads 0 and the controller moves on to its next entry.
 */
package IPtProxy;

public final class IPtProxy_2 {
  private static String stateLocation;

  private IPtProxy_2() {}

  public static void setStateLocation(String path) { stateLocation = path; }

  public static void startSnowflake(String ice, String url, String front, String ampcache, String sqsQueueURL,
      String sqsCreds, String logFile, boolean logToStateDir, boolean keepLocalAddresses, boolean unsafeLogging,
      long maxPeers) { }

  public static void startLyrebird(String logLevel, boolean enableLogging, boolean unsafeLogging, String proxyURL) { }

  public static void stopSnowflake() { }

  public static void stopLyrebird() { }

  public static long snowflakePort() { return 0; }

  public static long webtunnelPort() { return 0; }

  public static long obfs4Port() { return 0; }
}
