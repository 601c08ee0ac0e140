import barracuda.authentication.LoginKey;
import barracuda.pipe.HttpsPipe;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 *    Client side of the HTTPS tunnel: parses the command, checks the server
 *    and starts the local listeners. Also the terminal start.
 */
public class HttpsTunnel
{
   static String _user, _pass;
   static Authenticator _auth;
   private static boolean _compress;

   // Null means the connections take the JVM's own proxy settings.
   Proxy _proxy;
   // The JVM's defaults, so the javax.net.ssl.trustStore settings apply.
   SSLSocketFactory _sslSockFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
   HostnameVerifier _hostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
   Pattern _colonPattern = Pattern.compile(":");
   Pattern _wsPattern = Pattern.compile("\\s+");
   private String _server;

   /**
    *    Picks the server credentials, u:USER and p:PASSWORD, out of the command.
    */
   static void getUserPass(String [] args)
   {
      _user = null;
      _pass = null;
      for (int i = 1; i < args.length; i++) {
         if (args[i].startsWith("u:"))
            _user = args[i].substring(2);
         else if (args[i].startsWith("p:"))
            _pass = args[i].substring(2);
      }
   }

   static boolean useCompression()
   {
      return _compress;
   }

   /**
    *    Sets Basic authorization on the connection, unless user is null.
    */
   static void setAuth(HttpURLConnection con, String user, String pass)
   {
      if (user != null) {
         String up = user + ":" + (pass == null ? "" : pass);
         con.setRequestProperty("Authorization", "Basic " +
            Base64.getEncoder().encodeToString(up.getBytes()));
      }
   }

   static void beep()
   {
      Toolkit.getDefaultToolkit().beep();
   }

   /**
    *    Returns the port number, or -1 after printing what is wrong.
    */
   static int getPortNo(String port, String context)
   {
      try {
         int p = Integer.parseInt(port);
         if (p > 0 && p < 65536)
            return p;
      } catch (NumberFormatException e) {}
      System.out.println("Invalid port number '" + port + "' in " + context);
      return -1;
   }

   String getRootUrl()
   {
      return "https://" + _server + "/tunnel/";
   }

   /**
    *    Runs the command: returns false, after printing why, if the command is
    *    bad, the server refuses it or a local port cannot be opened.
    */
   boolean run(String [] args)
   {
      // Local ports, and the listener of each: "h", "s" or the remote end.
      ArrayList<Integer> ports = new ArrayList<Integer>();
      ArrayList<Object> listeners = new ArrayList<Object>();
      _compress = false;
      if (args.length == 0 || args[0].length() == 0) {
         System.out.println("Empty command");
         return false;
      }
      String [] server = _colonPattern.split(args[0]);
      if (server.length > 2 ||
          (server.length == 2 && getPortNo(server[1], args[0]) < 0))
         return false;
      _server = args[0];
      for (int i = 1; i < args.length; i++) {
         String arg = args[i];
         String [] tokens = _colonPattern.split(arg);
         int port;
         if (arg.startsWith("u:") || arg.startsWith("p:"))
            continue;
         else if (arg.equals("c")) {
            _compress = true;
            continue;
         } else if (tokens.length == 2 && (tokens[0].equals("h") || tokens[0].equals("s"))) {
            port = getPortNo(tokens[1], arg);
            listeners.add(tokens[0]);
         } else if (tokens.length == 3 && tokens[0].equals("x")) {
            port = getPortNo(tokens[2], arg);
            if (port < 0)
               return false;
            _proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(tokens[1], port));
            continue;
         } else if (tokens.length == 3) {
            port = getPortNo(tokens[0], arg);
            int remotePort = getPortNo(tokens[2], arg);
            if (remotePort < 0)
               return false;
            listeners.add(new RemoteEndPoint(tokens[1], remotePort));
         } else {
            System.out.println("Unknown option '" + arg + "'");
            return false;
         }
         if (port < 0)
            return false;
         ports.add(port);
      }

      // Check the server; the caller's Authenticator answers a 401 or 407.
      try {
         HttpURLConnection con = mkHeadCon(_user, _pass, null);
         if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            System.out.println("Connection failed: " +
                               HttpsPipe.decodeError(con, new IOException()));
            return false;
         }
      } catch (IOException e) {
         System.out.println("Cannot reach server " + _server + ": " + e);
         return false;
      }

      // All ports are taken before any listener starts, so a failed command leaves none open.
      ServerSocket [] sockets = new ServerSocket[ports.size()];
      for (int i = 0; i < sockets.length; i++) {
         try {
            sockets[i] = new ServerSocket(ports.get(i));
         } catch (IOException e) {
            System.out.println("Cannot listen on port " + ports.get(i) + ": " + e.getMessage());
            for (int j = 0; j < i; j++)
               try { sockets[j].close(); } catch (IOException ignore) { }
            return false;
         }
      }
      for (int i = 0; i < sockets.length; i++) {
         int port = ports.get(i);
         ServerSocket ss = sockets[i];
         Object listener = listeners.get(i);
         if (listener.equals("h")) {
            System.out.println("HTTP proxy on port " + port);
            new HttpProxyListenThread(this, ss, _user, _pass).start();
         } else if (listener.equals("s")) {
            System.out.println("SOCKS5 proxy on port " + port);
            new SocksProxyListenThread(this, ss, _user, _pass).start();
         } else {
            System.out.println("Port " + port + " forwarded to " +
                               ((RemoteEndPoint)listener).getPath());
            new TunnelListenThread(this, ss, (RemoteEndPoint)listener).start();
         }
      }
      return true;
   }

   /**
    *    Tunnels the accepted socket to rep, as the proxy threads do.
    */
   void createTunnelConnection(RemoteEndPoint rep, Socket s)
   {
      HttpsPipe pipe = null;
      try {
         System.out.println("Tunnel: connecting " + rep.getPath());
         pipe = new HttpsPipe(new URL(getRootUrl() + rep.getResourcePath()), _proxy);
         setAuth(pipe.getCon(), _user, _pass);
         pipe.connect(_sslSockFactory, _hostNameVerifier);
         new TunnelConnection(pipe).start(s.getInputStream(), s.getOutputStream(), rep);
         return;
      } catch (IOException e) {
         String msg = pipe == null ? e.getMessage() : pipe.decodeError(e);
         System.out.println("Connection failed: " + msg);
      }
      try { s.close(); } catch (IOException ignore) { }
      if (pipe != null)
         pipe.close();
      beep();
   }

   /**
    *    A HEAD request to the root URL, plus path when not null. Not yet connected.
    */
   HttpURLConnection mkHeadCon(String user, String pass, String path)
      throws IOException
   {
      HttpsURLConnection con = (HttpsURLConnection)LoginKey.createCon(
         getRootUrl() + (path == null ? "" : path), "HEAD", _proxy);
      con.setSSLSocketFactory(_sslSockFactory);
      con.setHostnameVerifier(_hostNameVerifier);
      setAuth(con, user, pass);
      return con;
   }

   /**
    *    Terminal start.
    */
   public static void main(String [] args)
   {
      if (args.length == 0) {
         System.out.println(
            "Usage: java -cp https-tunnel.jar HttpsTunnel SERVER[:PORT] OPTION...\n" +
            "  h:PORT            HTTP proxy on local PORT\n" +
            "  s:PORT            SOCKS5 proxy on local PORT\n" +
            "  LPORT:HOST:PORT   forward local LPORT to HOST:PORT\n" +
            "  u:USER p:PASSWORD server credentials (asked for when missing)\n" +
            "  c                 compress the tunnelled data\n" +
            "  x:HOST:PORT       reach the server through this HTTP proxy\n" +
            "Example: localhost h:8080 s:1080");
         return;
      }
      getUserPass(args);
      _auth = new CommandLineAuthenticator();
      // Installed for the setup only, as WebStart does with its popup.
      Authenticator.setDefault(_auth);
      if (!new HttpsTunnel().run(args))
         System.exit(1);
      Authenticator.setDefault(null);
      System.out.println("Client HTTPS tunnel ready to accept connections.\n");
   }
}
