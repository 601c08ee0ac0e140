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
      for (;;) {
         Socket socket = null;
         try {
            // Any accept or setup failure drops back to the outer loop, so listening never stops.
            for(;;) {
               socket = _ss.accept();
               _t.createTunnelConnection(_rep, socket);
            }
         } catch (IOException e) {}
      }
   }

}
