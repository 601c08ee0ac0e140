/*
 * Checks that LoginKey, given a connection whose URL carries the z9ZAqJtI parameter, adds that
 * parameter to later URLs of the same host, ahead of any query they already have, and leaves URLs
 * of other hosts unchanged.
 */
import static org.junit.Assert.assertEquals;

import barracuda.authentication.LoginKey;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class LoginKeyTest {

    @Test
    public void keyFromAUrlIsAddedToLaterUrlsOfThatHost() throws Exception {
        // openConnection makes no request, so keyhost need not resolve. The key comes from the
        // URL's own query, and a=1 is not carried over.
        LoginKey.updateKey((HttpURLConnection)new URL("https://keyhost/tunnel/?a=1&z9ZAqJtI=K1").openConnection());
        assertEquals("https://keyhost/tunnel/h/1?z9ZAqJtI=K1",
                LoginKey.createURL(new URL("https://keyhost/tunnel/h/1")).toString());
        assertEquals("https://keyhost/tunnel/h/1?z9ZAqJtI=K1&compress=1",
                LoginKey.createURL(new URL("https://keyhost/tunnel/h/1?compress=1")).toString());
        assertEquals("https://otherhost/tunnel/",
                LoginKey.createURL(new URL("https://otherhost/tunnel/")).toString());
    }
}
