import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

// A thread that listens for proxy request connects (HTTP CONNECT requests)
class HttpProxyListenThread extends Thread {
private HttpsTunnel _t;
private ServerSocket _ss;
private String _user, _pass;

HttpProxyListenThread(HttpsTunnel tunnel, ServerSocket ss, String user, String pass) {
  _t = tunnel;
  _ss = ss;
  _user = user;
  _pass = pass;
}
public void run() {
  while (!_ss.isClosed()) {
    Socket s = null;
    try {
      s = _ss.accept();
      (new HttpProxyConnectThread(_t, s, _user, _pass)).start();
    } catch (IOException ioe) {
      // Whatever could have gone wrong, ignore and continue
    }
  }
}
}
