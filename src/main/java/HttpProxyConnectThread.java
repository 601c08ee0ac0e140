import barracuda.pipe.HttpsPipe;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

// A thread that handles proxy requests (HTTP CONNECT requests or normal HTTP command)
class HttpProxyConnectThread extends Thread {
    private HttpsTunnel _t;
    private Socket _s;
    /**
     * Configured credentials. When the user is null, the client must send Proxy-authorization or
     * it gets a 407.
     */
    private String _user, _pass;
    
    HttpProxyConnectThread(HttpsTunnel tunnel, Socket s, String user, String pass) {
        this._t = tunnel;
        this._s = s;
        this._user = user;
        this._pass = pass;
    }
    public void run() {
        connect(_s);
    }
    private final void connect(Socket s) {
        HttpsPipe pipe = null;
        OutputStream os = null;
        try {
            // Reads the head line by line from a buffer that the tunnel reads on from, so bytes
            // sent along with the head, such as a POST body, are kept.
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            os = s.getOutputStream();
            // A null result means the client closed the connection before sending a request line.
            String command = in.readLine();
            if (command == null) {
                try { s.close(); } catch (IOException ioe) { }
                return;
            }
            ParseCommand pc = new ParseCommand();
            if (pc.run(command, os)) {
                String authentication = null;
                // Only plain requests keep their head, and the request line is included because
                // the whole request is resent through the pipe. For CONNECT, headers are read and
                // discarded.
                StringBuffer extraHeaders = pc.isTunnel ? null : new StringBuffer(command + "\r\n");
                
                while (true) {
                    String header = in.readLine();
                    if (header == null) {
                        // The stream ended before the blank line that terminates the head.
                        throw new IOException("Junk in HTTP header");
                    }
                    // Check if we have reached the end of the headers
                    if (header.length() == 0) {
                        break;
                    }
                    String tokens[] = _t._colonPattern.split(header);
                    if (tokens.length < 2) {
                        throw new IOException("Invalid nv pair: " + header);
                    }
                    String name = tokens[0].trim();
                    // Only the first Proxy-authorization header is captured and kept out of the
                    // forwarded head. A second one falls into the next branch like any other
                    // header.
                    if (authentication == null
                            && name.compareToIgnoreCase("Proxy-authorization") == 0) {
                        authentication = tokens[1].trim();
                    } else if (extraHeaders != null
                            && header.toLowerCase().indexOf("connection") < 0) {
                        extraHeaders.append(header);
                        extraHeaders.append("\r\n");
                    }
                }
                // OK, now the header part is done, let's check authentication
                if (_user == null && authentication == null) {
                    send407(os);
                    s.close();
                    return;
                }

                RemoteEndPoint ep = new RemoteEndPoint(pc.host, pc.port);

                String resourcePath = ep.getResourcePath();
                System.out.println("HTTP: connecting " + ep.getPath());
                pipe = new HttpsPipe(new URL(_t.getRootUrl() + resourcePath), _t._proxy);
                // The client's Proxy-authorization value is forwarded unchanged as Authorization
                // to the tunnel server. Otherwise the configured pair is applied through
                // HttpsTunnel.setAuth.
                if (authentication == null) {
                    HttpsTunnel.setAuth(pipe.getCon(), _user, _pass);
                } else {
                    pipe.getCon().setRequestProperty("Authorization", authentication);
                }
                try {
                    pipe.connect(_t._sslSockFactory, _t._hostNameVerifier);
                    TunnelConnection tc = new TunnelConnection(pipe);
                    InputStream fromLocal = in;
                    if (extraHeaders == null) {
                        sendResponse(os, "200 Connection established\r\n");
                    } else {
                        // We need to modify headers to request "close" and send them
                        // ahead of the client's data, through the (compressing) tunnel
                        extraHeaders.append("Connection: close\r\n\r\n");
                        // The rebuilt head is read first, then whatever remains in the buffered
                        // client stream, including any request body already received. Encoding as
                        // ISO-8859-1 gives one byte per char.
                        fromLocal = new SequenceInputStream(new ByteArrayInputStream(
                                extraHeaders.toString().getBytes("iso-8859-1")), fromLocal);
                    }
                    // Returning here skips the cleanup at the end, so the socket and the pipe stay
                    // open for the TunnelConnection.
                    tc.start(fromLocal, s.getOutputStream(), ep);
                    return;
                } catch (IOException ioe) {
                    // Distinguish authentication failures from other types
                    int code = pipe.getResponseCode();
                    // A 401 from the tunnel server is turned into a 407 for the client, so the
                    // client asks for proxy credentials again.
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        send407(os);
                        s.close();
                        pipe.getCon().disconnect();
                        return;
                    }
                    // If code not an HTTP code, set to 503
                    if (code < 200) {
                        code = HttpURLConnection.HTTP_UNAVAILABLE;
                    }
                    // Fallback status text that repeats the number, such as "503 503", for when
                    // the reason phrase cannot be read.
                    String msg = code + " " + code;
                    try {
                        msg = code + " " + pipe.getCon().getResponseMessage();
                    } catch (IOException ioe2) {
                        // Ignore
                    }
                    // For example, code 502 gives "502 Bad Gateway", then a text/plain header, a
                    // blank line and "502" as the body. sendResponse adds the "HTTP/1.0 " prefix
                    // and a final CRLF.
                    String response = msg + "\r\nContent-Type: text/plain\r\n\r\n"
                            + code + "\r\n";
                    String emsg = pipe.getCon().getHeaderField("EMSG");
                    if (emsg != null) {
                        System.out.println(emsg);
                        response += emsg + "\r\n";
                    }
                    // Execution then falls through to the cleanup below, which closes the socket
                    // and the pipe.
                    sendResponse(os, response + "BarracudaDrive HTTP proxy");
                }
            }
        } catch (IOException ioe) {
            // Before the pipe exists the raw exception message is used. Afterwards the pipe's
            // decodeError builds the text.
            String msg = pipe == null ? ioe.getMessage() : pipe.decodeError(ioe);
            System.out.println("Connection failed: " + msg );
            if (os != null) {
                try {
                    sendResponse(os, "503 Service Unavailable\r\n\r\n" + msg );
                } catch (IOException ioestill) {
                    // Ignore, nothing we can do anyway
                }
            }
        }
        // Reached after a rejected request line, a reported pipe error or an IOException. The
        // returns for an empty request, a 407, a 401 mapping and a started tunnel skip it.
        if (s != null) {
            try { s.close(); }
            catch (IOException ignore) { }
        }
        if (pipe != null) {
            pipe.close();
        }
        HttpsTunnel.beep();
    }
    
    private final void send407(OutputStream os) throws IOException {
        sendResponse(os, "407 Proxy Authentication Required\r\n" +
                "Proxy-Authenticate: Basic realm=\"BarracudaDrive HTTPS tunnel\"\r\n");
    }
    
    private final void sendResponse(OutputStream os, String response) throws IOException {
        // sendResponse appends a final CRLF, which ends the head. For a 407, this becomes the
        // blank line after Proxy-Authenticate.
        os.write(("HTTP/1.0 " + response + "\r\n").getBytes("utf-8"));
    }
    
    // return remote host/port
    class ParseCommand {
        boolean isTunnel;
        String host;
        int port;

        final boolean run(String command, OutputStream os) throws IOException {
            String tokens[] = _t._wsPattern.split(command);
            if (tokens.length == 3) {
                if (tokens[0].compareTo("CONNECT") == 0) {
                    isTunnel = true;
                    if (extractHostPort(tokens[1])) {
                        return true;
                    }
                } else if (tokens[1].indexOf("http://") == 0) {
                    isTunnel = false;
                    int index = tokens[1].indexOf("/", 7);
                    String hostPortStr = index < 0 ? tokens[1].substring(7)
                            : tokens[1].substring(7, index);
                    if (extractHostPort(hostPortStr)) {
                        return true;
                    }
                }
            }
            System.out.println("HTTP: Invalid command string: " + command);
            sendResponse(os, "400 Bad Request\r\n");
            return false;
        }

        private final boolean extractHostPort(String hostPortStr) {
            String tokens[] = _t._colonPattern.split(hostPortStr);
            if (tokens.length == 1 || tokens.length == 2) {
                // With no colon the port defaults to 80, for CONNECT targets too. A port that
                // getPortNo returns as zero or less rejects the target.
                port = tokens.length == 1 ? 80 : HttpsTunnel.getPortNo(tokens[1], hostPortStr);
                if (port > 0) {
                    host = tokens[0];
                    return true;
                }
            }
            return false;
        }
    }
}
