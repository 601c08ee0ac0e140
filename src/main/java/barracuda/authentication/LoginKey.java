package barracuda.authentication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Internal Java Class, used to maintain "automatic" login between calls.
 */
public class LoginKey {

    private static final Pattern _queryPattern = Pattern.compile("&");
    private static final Pattern _splitUrlAtQueryPattern = Pattern.compile("\\?");

    private static final String _cookieId = "z9ZAqJtI";
    /**
     * Maps host name to the key last seen for it. It is static, so every connection in the process
     * shares it, and a host holds at most one key.
     */
    private static Hashtable<String, String> _hostTable = new Hashtable<String, String>();

    /**
     * Create a HttpURLConnection that include the authenticated key user by the
     * server.
     */
    static public HttpURLConnection createCon(URL url, String method, Proxy proxy) throws IOException {
        URL uxUrl = createURL(url);

        // Any proxy given is applied to the rewritten URL. The cast relies on the URL using an
        // HTTP-family protocol.
        HttpURLConnection con = (HttpURLConnection)((proxy == null) ? uxUrl.openConnection() : uxUrl.openConnection(proxy));

        con.setRequestMethod(method);
        con.setDoInput(true);
        con.setDoOutput(true);

        // An empty header value is sent on every connection made here.
        con.setRequestProperty("SetUrlCookie","");
        
        return con;
    }
    
    /**
     * Create a HttpURLConnection that include the authenticated key user by the
     * server.
     */    
    static public HttpURLConnection createCon(String url, String method, Proxy proxy) throws IOException {
        return createCon(new URL(url), method, proxy);
    }

    /**
     * Assign the authenticated key user by the server to a remote URL for the
     * current session.
     */
    static public URL createURL(URL url) throws IOException {
        String theHost = url.getHost();
        String mapedKey = _hostTable.get(theHost);

        if (mapedKey != null) {
            String[] split = _splitUrlAtQueryPattern.split(url.toExternalForm());
            String mapedUrl = (split.length == 1) ?
                (split[0] + '?' + _cookieId + '=' + mapedKey) :
                (split[0] + '?' + _cookieId + '=' + mapedKey + '&' + split[1]);

            return new URL(mapedUrl);
        } else {
            // Hosts with no stored key keep their URL unchanged.
            return url;
        }
    }

    /**
     * Discover the key sent by the server and store it locally for this host.
     */
    static public void updateKey(HttpURLConnection con) {
        URL url = con.getURL();
        String query = url.getQuery();
        String[] split;

        if (query != null) {
            // Splitting on '&' gives the name=value pairs. For example, "a=1&k=v" becomes
            // [a=1, k=v].
            split = _queryPattern.split(query);
        } else {
            return;
        }

        // The value follows the name and its '='; a pair may have no value.
        for (int i = 0; i < split.length; i++) {
            if (split[i].startsWith(_cookieId + "=")) {
                String host = url.getHost();

                // Replaces any earlier key for this host. If the name appears twice, the last
                // value wins.
                _hostTable.remove(host);
                _hostTable.put(host, split[i].substring(_cookieId.length() + 1));
            }
        }
    }
}
