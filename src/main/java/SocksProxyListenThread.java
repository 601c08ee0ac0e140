import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class SocksProxyListenThread extends Thread
{
   private HttpsTunnel _t;
   private ServerSocket _ss;
   private String _user;
   private String _pass;

   SocksProxyListenThread(HttpsTunnel t, ServerSocket ss,
                          String user, String pass)
   {
      _t = t;
      _ss = ss;
      _user = user;
      _pass = pass;
   }
   
   public void run()
   {
      // Exits when the server socket is closed. Each client gets its own thread, and accept
      // failures are ignored before accepting again.
      while (!_ss.isClosed()) {
         Socket socket = null;
         try {
            socket = _ss.accept();
            (new SocksProxyConnectThread(_t, socket, _user, _pass)).start();
         } catch (IOException e) {
         }
      }
   }

}
