import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class TunnelListenThread extends Thread
{
   private HttpsTunnel _t;
   private ServerSocket _ss;
   private RemoteEndPoint _rep; // remote

   TunnelListenThread(HttpsTunnel t, ServerSocket ss, RemoteEndPoint rep)
   {
      _t = t;
      _ss = ss;
      _rep = rep;
   }
   
   public void run()
   {
      while (!_ss.isClosed()) {
         Socket socket = null;
         try {
            // Any accept or setup failure drops back to the outer loop, so listening stops only
            // when the server socket is closed.
            for(;;) {
               socket = _ss.accept();
               _t.createTunnelConnection(_rep, socket);
            }
         } catch (IOException e) {}
      }
   }

}
