/*
 * Stand-in for tor-android's TorService, whose native Tor can't load on this machine, and the Tor network,
 * which these machines can't reach. Written from the app's Tor controller, which binds it, reads its SOCKS port
 * and control connection, and waits for its STATUS broadcast. "Tor" here reads the torrc the app wrote, checks
 * that the pluggable transport it names takes connections, and then offers a SOCKS5 proxy on a loopback port
 * that connects straight to each target.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

public class TorService extends Service {
  public static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
  public static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";

  /** How long Tor waits for the app's torrc. */
  private static final long TORRC_WAIT_MS = 30_000L;

  private volatile ServerSocket socks;
  private volatile int progress;
  private volatile boolean stopped;
  private final TorControlConnection control = new TorControlConnection();

  /** The torrc the app writes before it binds the service. */
  public static File getTorrc(Context context) {
    return new File(context.getFilesDir(), "torrc");
  }

  public class LocalBinder extends Binder {
    public TorService getService() { return TorService.this; }
  }

  @Override
  public IBinder onBind(Intent intent) { return new LocalBinder(); }

  @Override
  public void onCreate() {
    super.onCreate();
    daemon(this::bootstrap);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    close(socks);
    super.onDestroy();
  }

  /** The SOCKS5 port once bootstrapped, else 0. */
  public int getSocksPort() {
    ServerSocket server = socks;
    return server == null ? 0 : server.getLocalPort();
  }

  public TorControlConnection getTorControlConnection() { return control; }

  /** The control commands the app sends: the transport it names is checked again. */
  public class TorControlConnection {
    public String getInfo(String key) {
      return "status/bootstrap-phase".equals(key) ? "NOTICE BOOTSTRAP PROGRESS=" + progress : "";
    }

    public void setConf(String key, String value) {
      if ("ClientTransportPlugin".equals(key)) daemon(() -> reachTransport(value));
    }

    public void setConf(Collection<String> lines) {}

    public void signal(String name) {}
  }

  private void bootstrap() {
    broadcast("STARTING");
    File torrc = getTorrc(this);
    long deadline = System.nanoTime() + TORRC_WAIT_MS * 1_000_000L;
    while (!stopped && System.nanoTime() < deadline) {
      String plugin = pluginLine(torrc);
      if (plugin != null) {
        reachTransport(plugin);
        return;
      }
      sleep(100);
    }
    broadcast("OFF");
  }

  private static String pluginLine(File torrc) {
    try {
      for (String line : Files.readAllLines(torrc.toPath(), StandardCharsets.UTF_8)) {
        if (line.startsWith("ClientTransportPlugin ")) return line.substring("ClientTransportPlugin ".length());
      }
    } catch (IOException notYet) {
      // The app has not written it yet.
    }
    return null;
  }

  /** "name socks5 host:port": Tor is ready once the transport takes a connection. */
  private void reachTransport(String plugin) {
    String address = plugin.substring(plugin.lastIndexOf(' ') + 1);
    String host = address.substring(0, address.lastIndexOf(':'));
    int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    try (Socket transport = new Socket()) {
      transport.connect(new InetSocketAddress(host, port), 5_000);
    } catch (IOException unreachable) {
      progress = 0;
      broadcast("OFF");
      return;
    }
    try {
      if (socks == null) socks = serveSocks();
      progress = 100;
      broadcast("ON");
    } catch (IOException e) {
      broadcast("OFF");
    }
  }

  private void broadcast(String status) {
    sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName()).putExtra(EXTRA_STATUS, status));
  }

  private ServerSocket serveSocks() throws IOException {
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (!server.isClosed()) {
        try {
          Socket client = server.accept();
          daemon(() -> connect(client));
        } catch (IOException closed) {
          return;
        }
      }
    });
    return server;
  }

  /** One SOCKS5 CONNECT without authentication (RFC 1928), then the bytes both ways. */
  private static void connect(Socket client) {
    try {
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream out = client.getOutputStream();
      in.readUnsignedByte();
      in.skipBytes(in.readUnsignedByte());
      out.write(new byte[] {5, 0});
      in.readUnsignedByte();
      int command = in.readUnsignedByte();
      in.readUnsignedByte();
      int type = in.readUnsignedByte();
      String host;
      if (type == 3) {
        byte[] name = new byte[in.readUnsignedByte()];
        in.readFully(name);
        host = new String(name, StandardCharsets.US_ASCII);
      } else {
        byte[] ip = new byte[type == 4 ? 16 : 4];
        in.readFully(ip);
        host = InetAddress.getByAddress(ip).getHostAddress();
      }
      int port = in.readUnsignedShort();
      Socket target = new Socket();
      try {
        if (command != 1) throw new IOException("only CONNECT");
        target.connect(new InetSocketAddress(host, port), 10_000);
      } catch (IOException refused) {
        out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
        client.close();
        return;
      }
      out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
      out.flush();
      daemon(() -> pipe(target, client));
      pipe(client, target);
    } catch (IOException e) {
      close(client);
    }
  }

  private static void pipe(Socket from, Socket to) {
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) >= 0; ) {
        out.write(buffer, 0, n);
        out.flush();
      }
    } catch (IOException ignored) {
      // Either side went away.
    }
    close(from);
    close(to);
  }

  private static void close(java.io.Closeable closeable) {
    try {
      if (closeable != null) closeable.close();
    } catch (IOException ignored) {
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static void daemon(Runnable work) {
    Thread thread = new Thread(work);
    thread.setDaemon(true);
    thread.start();
  }
}
