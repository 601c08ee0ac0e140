package barracuda.pipe;

import barracuda.authentication.LoginKey;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HttpsPipe.
 * This class server the same purpose as HttpPipe, but is used for HTTPS
 * connection. Please not that SSL related exceptions are NOT hidden, and are
 * thrown to the caller.
 */

public class HttpsPipe {

    private HttpsURLConnection _con = null;
    private Socket _socket          = null;

    /**
     * Connect to an HttpsPipe using GET method.
     */
    public HttpsPipe(URL url, Proxy proxy) throws IOException {
        HttpURLConnection baseCon = LoginKey.createCon(url, "GET", proxy);

        if (baseCon instanceof HttpsURLConnection) {
            _con = (HttpsURLConnection) baseCon;
        } else {
            throw new IOException("URL is not of type HTTPS");
        }
    }

    /**
     * Get access to the underlying HttpsURLConnection.
     */
    public HttpURLConnection getCon() {
        return _con;
    }

    /**
     * Get access to the underlying transport socket
     */
    public Socket getSocket() {
        return _socket;
    }

    /**
     * Initiate & validate the connection.
     */
    public void connect() throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

        connect(factory, verifier);
    }

    /**
     * Initiate & validate the connection. Connect to an HttpsPipe using GET
     * method.
     */
    public void connect(SSLSocketFactory factory, HostnameVerifier verifier)
        throws IOException
    {
        // The factory is wrapped so the socket used for the HTTPS exchange can be recovered
        // afterwards and reused as the raw pipe.
        SSLSocketFactoryWrapper wrapper = new SSLSocketFactoryWrapper(factory);

        // Setup the HttpsURLConnection

        _con.setUseCaches(false);
        // The factory, verifier and headers must be set before getResponseCode(), because that
        // call opens the connection.
        _con.setSSLSocketFactory(wrapper);
        _con.setHostnameVerifier(verifier);

        _con.setRequestProperty("HttpsPipe", "V1.0");

        // Test if the connection via HttpsURLConnection
        
        int responseCode = _con.getResponseCode();

        // Anything other than 200 stops the setup before the key is stored or the socket is
        // touched.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new IOException("Unauthorized");
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new IOException("Permission denied");
            } else {
                throw new IOException("Invalid HTTP response: " + Integer.toString(responseCode));
            }
        }

        // Obtaining the input stream completes the HTTP exchange before the socket is read
        // directly.
        _con.getInputStream();

        // Get the authenticated key to maintain authenticated state

        LoginKey.updateKey(_con);

        // Test if the connection can be upgraded to low level socket
        
        _socket = wrapper.getSocket();
        _socket.setTcpNoDelay(false);
        // Limits the wait for the 4-byte marker to 3000 ms, so a peer that never sends it fails
        // instead of blocking.
        _socket.setSoTimeout(3000);   // Make sure connection is valid

        // readInt reads 4 bytes in big-endian order, and the result must equal the expected
        // marker.
        int magic = (new DataInputStream(_socket.getInputStream())).readInt();

        if (magic != 0x01ABDC55) {
            throw new IOException("Resource not a HttpPipe");
        }

        // A timeout of zero means reads block indefinitely after validation.
        _socket.setSoTimeout(0);      // Restore normal timeout
    }

    /**
     * Get access to object output stream
     */
    public OutputStream getOutputStream() throws IOException {
        return(_socket.getOutputStream());
    }

    /**
     * Get access to object input stream
     */
    public InputStream getInputStream() throws IOException {
        return(_socket.getInputStream());
    }

    /**
     * Get response code.
     */
    public int getResponseCode() {
        // Returns -1 on any failure, including when no response could be obtained.
        try {
            return(_con.getResponseCode());
        } catch (Throwable e) {
            return(-1);
        }
    }

    /**
     * Get access to the error stream
     */
    public InputStream getErrorStream() throws IOException {
        return(_con.getErrorStream());
    }

    /**
     * Disconnect
     */
    public void close() {
        // Errors on close are ignored. Before connect() _socket is null, and that exception is
        // ignored too.
        try {
            _socket.close();
        } catch (Exception err) {
        }
    }

    /**
     * Returns a message string that will give information about the previous
     * error.
     */
    public String decodeError(IOException err) {
        return decodeError(_con, err);
    }

    /**
     * Returns a message string that will give information about the previous
     * error.
     */
    public static final String decodeError(HttpURLConnection con, IOException err) {
        String errorString = null;
        int responseCode = -1;

        // Get the response code from the connection
        try {
            if (con != null) {
                responseCode = con.getResponseCode();
            }
        } catch (Throwable e) {
        }

        // Handle usual 'nice' error conditions
        if ((responseCode > 0) && (responseCode != HttpURLConnection.HTTP_OK)) {
            switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorString = ": You are not authenticated";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorString = ": You are not authorized to access the resource";
                break;
            case HttpURLConnection.HTTP_PROXY_AUTH:
                errorString = ": You are not authenticated/authorized by proxy";
                break;
            default:
                // Unlike the cases above, this message has no leading ": ".
                errorString = "Server returned HTTP response code " + responseCode;

                // Try to read an error message from the connection
                String str = readErrorStream(con);

                if (str != null) {
                    errorString = errorString + str;
                }

                break;
            }
        } else {
            errorString = ": " + err.getMessage();
        }

        // Close the con
        try {
            // Any failure here is ignored, including a null connection.
            InputStream errorStream = con.getErrorStream();

            if (errorStream != null) {
                errorStream.close();
            }
        } catch (Throwable e) {
        }

        return(errorString);
    }

    /**
     * Returns null for a null connection, or when reading fails, for example when there is no
     * error stream. Otherwise it returns ": " followed by all the lines joined without separators.
     */
    private static final String readErrorStream(HttpURLConnection con) {
        if (con == null) {
            return null;
        }

        try {
            InputStream errorStream = null;
            String errorString;

            errorStream = con.getErrorStream();

            BufferedReader bufRead = new BufferedReader(new InputStreamReader(errorStream));
            String line = null;
    
            errorString = ": ";

            while ((line = bufRead.readLine()) != null) {
                errorString = errorString + line;
            }

            return(errorString);

        } catch (Throwable e) {
            return null;
        }
    }
}
