/*
 * Copies bytes both ways between a local socket's streams and an open HttpsPipe, using one thread
 * per direction. When compression is enabled, only the pipe side is compressed or decompressed.
 * When either direction stops reading, it interrupts both threads and closes its own two streams.
 * start is called once after construction and launches both threads.
 */
import barracuda.pipe.HttpsPipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *    Streams data from a local connection to a secure connection 
 *    created by the HTTPS tunnel.
 */

class TunnelConnection
{   
   /**
    * Index 0 carries pipe-to-local traffic and, as the only one given rep, logs the close; index 1
    * carries local-to-pipe traffic.
    */
   private TunnelThread [] _tt = new TunnelThread[2];
   private HttpsPipe _pipe;
   
   /**
    *    <code>pipe</code> is a open connection to the server.
    */
   TunnelConnection(HttpsPipe pipe)
   {
      _pipe = pipe;
   }

   /**
    *    Starts data tunneling.
    */
   void start(InputStream fromLocal, OutputStream toLocal, RemoteEndPoint rep)
   {
      try {
         InputStream from = _pipe.getInputStream();
         OutputStream to = _pipe.getOutputStream();
         if (HttpsTunnel.useCompression()) {
            to = new CompressingOutputStream(to);
            from = new DecompressingInputStream(from);           
         }
         _tt[0] = new TunnelThread(this, from, toLocal, rep);
         _tt[1] = new TunnelThread(this, fromLocal, to, null);
      } catch (IOException e) {
         // If the pipe streams cannot be obtained, no thread exists to clean up, so the pipe and
         // local streams are closed here.
         _pipe.close();
         try {fromLocal.close();} catch (IOException e1) {};
         try {toLocal.close();} catch (IOException e1) {};
         return;
      }
      _tt[0].start();
      _tt[1].start();
   }
   
   /**
    *    Closes the connection
    */
   void close()
   {
      _tt[0].close();
      _tt[1].close();
   }

   /**
    *    Does the data copying
    */
   private class TunnelThread extends Thread
   {
      private TunnelConnection _tc;
      private InputStream _is;
      private OutputStream _os;
      RemoteEndPoint _rep;
      
      TunnelThread(TunnelConnection tc, InputStream is, 
                   OutputStream os, RemoteEndPoint rep)
      {
         _tc = tc;
         _is = is;
         _os = os;
         _rep = rep;
      }
   
      /**
       *   Thread entry
       */
      public void run()
      {
         byte [] buf = new byte[1500];
         try {
            // The loop stops at end of stream (-1), and also on a read that returns 0.
            for (int rlen; (rlen = _is.read(buf)) > 0;) {
               _os.write(buf, 0, rlen);
               _os.flush();
            }
         } catch (IOException e) {
            // Not for the user
         }
         // Stops the opposite direction before closing this direction's streams.
         _tc.close();
         try {_is.close();} catch (IOException e1) {};
         try {_os.close();} catch (IOException e1) {};
         if (_rep != null)
            System.out.println("Closing " + _rep.getPath());
      }
   
      /**
       *    Interrupts the thread unless called from the thread itself
       */
      void close()
      {
         // Skips interrupting itself, since the calling thread is already finishing its run.
         if (Thread.currentThread() != this) {
            synchronized (this) {
               try {
                  interrupt();
               } catch(Throwable t) {}
            }
         }
      }

   }
}
