/*
 * Runs the server side of SOCKS5 for one accepted client socket and then hands the connection over
 * to an HTTPS tunnel. The SOCKS steps happen in a fixed order: doMethod negotiates the method,
 * DoPassword.run handles username and password, and DoConnect.run reads the CONNECT request. A
 * reply is written at each step. Once it has the target, connect opens an HttpsPipe to the tunnel
 * root URL plus the target's resource path and sends the SOCKS success or error reply based on
 * that result. On success TunnelConnection takes over both sockets; on every other path the local
 * socket and the pipe are closed here.
 */
import barracuda.pipe.HttpsPipe;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Pattern;

class SocksProxyConnectThread extends Thread
{
   /**
    * Shared tunnel settings read during connect: root URL, proxy, SSL socket factory and host-name
    * verifier.
    */
   private HttpsTunnel _t;
   private Socket _s;
   /**
    * When non-null, these fixed credentials serve every connection and the SOCKS client is never
    * asked for any; when null, the client must supply them.
    */
   private String _user;
   private String _pass;
   
   SocksProxyConnectThread(HttpsTunnel t, Socket s, String user, String pass)
   {
      _t = t;
      _s = s;
      _user = user;
      _pass = pass;
   }

   /**
    *    HttpsTunnel wrapper for SOCKS5.
    */
   public void run()
   {
      connect(_s);
   }
   
   /**
    *    Creates a secure tunnel for inTunnel and relays traffic through it.
    *    <code>inTunnel</code> is closed by this function if the tunnel
    *    cannot be set up.
    */
   private final void connect(Socket inTunnel)
   {
      HttpsPipe tunnel = null;
      try {

         // Get SOCKS5 method
         InputStream in  = inTunnel.getInputStream();
         OutputStream out = inTunnel.getOutputStream();
         // Auth is required only when no fixed user exists. doMethod has already written its
         // method reply whatever it returns.
         if (doMethod(in, out, _user == null)) {
            DoPassword password = new DoPassword();

            // With fixed credentials the short-circuit skips password.run, so no subnegotiation
            // bytes are read or written; the fields are filled just below instead.
            if (_user != null || password.run(_t, in, out)) {
               if (_user != null) {
                  password.user = _user;
                  password.pass = _pass;
               }
               DoConnect doConnect = new DoConnect();
               if (doConnect.run(in, out)) {
                  RemoteEndPoint rep = 
                            new RemoteEndPoint(doConnect.host, doConnect.port);
                  String resourcePath = rep.getResourcePath();
                  System.out.println("SOCKS: User " + password.user +
                                     ", connecting  " + rep.getPath());
                  
                  // Connect to tunnel server with authorization for proxy
                  tunnel = new HttpsPipe(new URL(_t.getRootUrl() + resourcePath),
                                         _t._proxy);
                  // Credentials go on the connection before connect, so the server can refuse with
                  // 403 at connect time.
                  HttpsTunnel.setAuth(tunnel.getCon(), password.user, password.pass);
                  try {
                     tunnel.connect(_t._sslSockFactory, _t._hostNameVerifier);
         
                     // Claim success to chained SOCKS client
                     TunnelConnection tc = new TunnelConnection(tunnel);
                     // The bound address in the reply is the server's PEERNAME header parsed as
                     // dotted IPv4; the port echoes the requested one.
                     doConnect.sendResp(in, out, tunnel.getCon().getHeaderField("PEERNAME"),
                                        doConnect.port);
                     
                     // This thread ends here. Conect the streams.
                     tc.start(inTunnel.getInputStream(), inTunnel.getOutputStream(), rep);
                     return;
                  } catch (IOException e) {
                     // HTTP 403 maps to SOCKS reply 2, "connection not allowed by ruleset".
                     if (tunnel.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        doConnect.sendError(2, out);   // NOT_ALLOWED
                        System.out.println("Permission denied");
                     } else {
                        // The server may give the SOCKS5 reply code as a decimal header value,
                        // plus a message in EMSG; e.g. "5" is sent as reply byte 5.
                        String err = tunnel.getCon().getHeaderField("SOCKS5");
                        if (err == null) {
                           doConnect.sendError(1, out);  // GEN_SOCKS_SRV_ERR
                           // Rethrowing reaches the outer catch, which prints the decoded error
                           // before cleanup.
                           throw e;
                        }
                        System.out.println(tunnel.getCon().getHeaderField("EMSG"));
                        doConnect.sendError(Integer.parseInt(err), out);
                     }
                  }
               }
            }
         }
      } catch (IOException e) {
         // A null tunnel means the failure came before the pipe was created, so only the exception
         // message is available.
         String err = tunnel == null ? e.getMessage() : tunnel.decodeError(e);
         System.out.println("Connection failed: " + err);
      }      

      // Reached after any rejection or failure; every path that did not hand off ends here.
      if (inTunnel != null)
         try {inTunnel.close();} catch (IOException e) {}
      if (tunnel != null)
         tunnel.close();
      HttpsTunnel.beep();
   }
   
   /**
    *    Reads exactly <code>len</code> bytes into <code>b</code>.
    */
   private static void readFully(InputStream in, byte [] b, int off, int len)
                                 throws IOException
   {
      // read may return fewer bytes than asked, so this loops until len is used up. A stream that
      // ends early throws EOFException rather than leaving b partly filled; len 0 returns at once.
      while (len > 0) {
         int n = in.read(b, off, len);
         if (n < 0)
            throw new EOFException();
         off += n;
         len -= n;
      }
   }

   /**
    *    Executes SOCKS method
    */
   private boolean doMethod(InputStream in, OutputStream out,
                            boolean requireAuth)
                            throws IOException
   {
      // Get auth method
      byte [] head = new byte[2];
      // The reply starts as version 5 with 0xFF (-1 as a byte), "no acceptable methods", and is
      // changed only when a method is accepted.
      byte [] resp = new byte[2];
      resp[0] = 5;      // socks version
      resp[1] = -1;     // error code
      readFully(in, head, 0, head.length);
      if (head[0] == 5)
      {
         // socks5 client
         byte [] auth = new byte[head[1] & 0xFF]; // number of auth methods
         readFully(in, auth, 0, auth.length);
         if (requireAuth) {
            // Scans every offered method and accepts only code 2. For example, offered {0,2} gives
            // 2, while offered {0} stays -1 and the client is refused.
            for (int i = 0; i < auth.length; i++)
                if (auth[i] == 2)    // User/Password Auth.
                   resp[1] = 2;      // accept
            if (resp[1] == -1)
               System.out.println("SOCKS: Password authentication not supported by client.");
         } else
            //  No authentication is required
            resp[1] = 0; // accept 
      } else {
         System.out.println("SOCKS: Version " + head[0] + " not supported.");
      }
      // The reply is written even on refusal, so the client learns why before the socket is
      // closed.
      out.write(resp);
      if (resp[1] == -1)
         return false;
      return true;
   }

   
   class DoConnect
   {
      /**
       * Splits on a literal dot; the escape is needed because a bare "." regex matches any
       * character.
       */
      private final Pattern _splitIp4AddrPattern
                                  = Pattern.compile("\\.");
      String host;
      int port;
      
      /**
       * Reads one request and fills host and port. Only CONNECT (1) with IPv4 (1) or domain-name
       * (3) addresses succeeds; other commands get reply 7 and other address types reply 8. The
       * 4-byte head buffer is reused for the address, the length and the port. Success writes no
       * reply, since connect sends it after the tunnel outcome.
       */
      boolean run(InputStream in, OutputStream out)
                throws IOException
      {
         // Request
         byte [] head = new byte[4]; // VER | CMD |  RSV  | ATYP
         readFully(in, head, 0, 4);
         // Reply 1, general failure, is used when the version byte is not 5.
         int err = 1;
         if (head[0] == 5)
         {
            // socks5
            if (head[1] != 1)
            {
               String cmd = head[1] == 3 ? "UDP" :
                            head[1] == 2 ? "BIND" : Integer.toString(head[1]);
               System.out.println("SOCKS: Command not supported: " + cmd);
               err = 7;
            } else if (head[3] == 3 || head[3] == 1) {
               if (head[3] == 1) {
                  // DST.ADDR
                  readFully(in, head, 0, 4);
                  // ubyte2Int keeps octets above 127 from printing as negative, e.g. byte -64
                  // becomes 192.
                  host = ubyte2Int(head[0]) + "." + ubyte2Int(head[1]) +
                         "." + ubyte2Int(head[2]) + "." + ubyte2Int(head[3]);
               } else {
                  // name
                  readFully(in, head, 0, 1);
                  // The leading length byte allows names of 0 to 255 bytes.
                  byte [] name = new byte[head[0] & 0xFF];
                  readFully(in, name, 0, name.length);
                  host = new String(name, "utf-8");
               }
               // DST.PORT (16-bit)
               readFully(in, head, 0, 2);
               // The port is big-endian: bytes 0x1F, 0x90 give 8080.
               port = (head[0] & 0xFF) << 8 | (head[1] & 0xFF);
               return true;
            } else {
               System.out.println("SOCKS: Address type not supported: "
                                  + head[3]);
               err = 8;
            }
         } else {
            System.out.println("SOCKS: Version " + head[0] + " not supported.");
         }         
         sendError(err, out);
         return false;
      }
      
      /**
       *    Sends a success reply packet.
       */
      void sendResp(InputStream in, OutputStream out, String ipFrom, int port)
                    throws IOException
      {
         // Builds the fixed 10-byte IPv4 form: version, reply, reserved, address type, 4 address
         // bytes, 2 port bytes.
         byte [] addr = ip4Addr(ipFrom);
         byte [] response = new byte[10];
         response[0] = 5; // socks version
         response[1] = 0; // Reply code: succeded
         response[2] = 0; // reserved
         response[3] = 1; // ATYP: IPv4-address
         response[4] = addr[0];
         response[5] = addr[1];
         response[6] = addr[2];
         response[7] = addr[3];
         // High byte first: 8080 becomes 0x1F then 0x90.
         response[8] = (byte)(port >> 8);  // DST.PORT
         response[9] = (byte)port;         //
         out.write(response);
      }

      final int ubyte2Int(byte b)
      {
         return (b & 0xFF);
      }

      /**
       *    Sends an error reply packet.
       */
      void sendError(int error, OutputStream out)
      {
         byte [] response = new byte[2];
         response[0] = 5; // socks version
         response[1] = (byte)error;
         // A write failure is ignored because the caller closes the socket next anyway.
         try {
            out.write(response);
         } catch (IOException e) {}
         HttpsTunnel.beep();
      }

      final byte[] ip4Addr(String ip4)
      {
         if (ip4 != null) {
            String [] bytes = _splitIp4AddrPattern.split(ip4);
            if (bytes.length == 4) {
               byte [] addr = new byte[4];
               for (int i = 0; i < 4; i++) {
                  int b = Integer.parseInt(bytes[i]);
                  if (b < 0 || b > 255)
                     return null;
                  // The cast keeps the bit pattern: 200 is stored as -56.
                  addr[i] = (byte)b; 
               }
               return addr;
            }
         }
         return null;
      }
   }
   
   /**
    * Username/password subnegotiation. It fills user and pass and checks them against the tunnel
    * server before accepting.
    */
   class DoPassword
   {
      String user;
      String pass;

      boolean run(HttpsTunnel tunnel, InputStream in, OutputStream out)
                  throws IOException
      {
         byte [] head = new byte[2];
         byte [] resp = new byte[2];
         // This is the subnegotiation version, 1, not the SOCKS version 5.
         resp[0] = 1;      // socks version
         resp[1] = -1;     // error code
         readFully(in, head, 0, head.length);
         if (head[0] == 1)
         {
            // Reads the username together with the following password-length byte in one read;
            // e.g. a length of 3 reads 4 bytes, and the last byte is the password length.
            byte [] usr = new byte[(head[1] & 0xFF) + 1]; // username + password-length
            readFully(in, usr, 0, usr.length);
            user = new String(usr, 0, usr.length-1, "utf-8");
            byte [] pwd = new byte[usr[usr.length-1] & 0xFF]; // password
            readFully(in, pwd, 0, pwd.length);
            pass = new String(pwd, "utf-8"); 
   
            // Test that user can authenticate
            int code = tunnel.mkHeadCon(user, pass, null).getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
               resp[1] = 0; // success
            else if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
               System.out.println("SOCKS: Invalid user or password for " +
                                   user);
            else
               System.out.println("SOCKS: server response " + code +
                                  " for user " + user);
         } else
            System.out.println("SOCKS: Password version " + head[0] + 
                               " not supported.");   
         out.write(resp);
         // True only when the status byte was set to 0, success.
         return resp[1] == 0;
      }
   }
}
