/**
 *    The host and port that a tunnelled connection reaches on the server's side.
 */
class RemoteEndPoint
{
   private String _host;
   private int _port;

   RemoteEndPoint(String host, int port)
   {
      _host = host;
      _port = port;
   }

   /**
    *    "HOST:PORT", for messages.
    */
   String getPath()
   {
      return _host + ":" + _port;
   }

   /**
    *    The pipe's resource below the tunnel's root URL: "HOST/PORT", with the
    *    compression query when compression is on.
    */
   String getResourcePath()
   {
      return _host + "/" + _port + (HttpsTunnel.useCompression() ? "?compress=1" : "");
   }
}
