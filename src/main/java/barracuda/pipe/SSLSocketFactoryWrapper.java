/*
 * Passes every socket creation and cipher-suite query to the wrapped factory, and keeps the socket
 * that the latest successful createSocket call of any overload returned, for getSocket to hand
 * out. All overloads share the one _socket field and nothing locks it, so when several connections
 * use the same wrapper, getSocket gives whichever socket was made last.
 */
package barracuda.pipe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call to the wrapped factory and remembers the last socket made,
 * so that HttpsPipe can take over the socket of its HTTPS exchange.
 */
class SSLSocketFactoryWrapper extends SSLSocketFactory {

    private SSLSocketFactory _factory;
    /**
     * Null until the first createSocket call succeeds. A call that throws leaves the previous
     * socket in place.
     */
    private Socket _socket = null;

    SSLSocketFactoryWrapper(SSLSocketFactory factory) {
        _factory = factory;
    }

    /**
     * The last socket made by this factory.
     */
    Socket getSocket() {
        return _socket;
    }

    private Socket remember(Socket socket) {
        _socket = socket;
        return socket;
    }

    public Socket createSocket() throws IOException {
        return remember(_factory.createSocket());
    }

    /**
     * This layered form wraps the already connected socket s. What is remembered is the socket the
     * wrapped factory returns, not s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return remember(_factory.createSocket(s, host, port, autoClose));
    }

    public Socket createSocket(String host, int port) throws IOException {
        return remember(_factory.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return remember(_factory.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return remember(_factory.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return remember(_factory.createSocket(address, port, localAddress, localPort));
    }

    public String[] getDefaultCipherSuites() {
        return _factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return _factory.getSupportedCipherSuites();
    }
}
