/*
 * Tests the client end to end. startServers launches two stub tunnel servers as child JVMs and an
 * echo server on a thread of this JVM. Each test then runs HttpsTunnel commands on free local
 * ports and sends HTTP proxy, SOCKS5 or plain forwarded traffic through them to the echo server.
 * The static ports are shared by all tests and by WebStartTest, which calls startServers itself.
 * The helpers read exact byte counts, response heads and SOCKS5 reply codes on sockets with a
 * 10-second timeout, so a stalled tunnel fails the test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import barracuda.pipe.HttpsPipe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * End to end: the stub tunnel server in its own process, an echo server as the
 * target, and the client's listeners on real sockets.
 */
public class HttpsTunnelTest {
    // Stub A needs a password (alice may tunnel, bob only sign in); stub B lets
    // requests without credentials through. B is reached as 127.0.0.1, so the two
    // don't share a session key.
    static int _stubA, _stubB, _echo;

    @BeforeClass
    public static void startServers() throws Exception {
        // _stubA is set only after its stub answers, so a second call, from JUnit or from
        // WebStartTest, reuses the running servers instead of starting new ones.
        if (_stubA != 0) {
            return;
        }
        // alice:secret is a full account; -n makes bob:pw an account that may sign in but not open
        // tunnels.
        _stubA = startStub("a", "alice:secret", "-n", "bob:pw");
        // -a lets requests with no credentials through, so a command without u: and p: passes the
        // HEAD check in run.
        _stubB = startStub("b", "-a", "alice:secret");
        // Port 0 takes any free port. Each accepted connection gets its own thread, which copies
        // the bytes back until the client ends its side.
        final ServerSocket echo = new ServerSocket(0);
        _echo = echo.getLocalPort();
        daemon(() -> {
            for (;;) {
                Socket s = echo.accept();
                daemon(() -> copy(s.getInputStream(), s.getOutputStream()));
            }
        });
    }

    @Test
    public void badCommandIsRefused() throws IOException {
        // Each command must fail. In order: empty; unknown option; port out of range; non-numeric
        // server port; non-numeric remote port; a double space, which gives an empty word that is
        // an unknown option; no server on the port; wrong password; and a listening port already
        // held by the echo server.
        for (String cmd : new String[] {"", "localhost zz", "localhost h:99999", "localhost:x h:1",
                                        "localhost 1:h:port", "localhost  h:1",
                                        "localhost:" + freePort() + " h:1", // no server there
                                        "localhost:" + _stubA + " h:1 u:alice p:wrong",
                                        "localhost:" + _stubA + " h:" + _echo + " u:alice p:secret"}) {
            // getUserPass resets the static credentials first, so u: and p: from an earlier
            // command do not carry over into this one.
            HttpsTunnel.getUserPass(cmd.split(" "));
            assertFalse(cmd, new HttpsTunnel().run(cmd.split(" ")));
        }
    }

    @Test
    public void httpProxyConnectsAndForwardsPlainRequests() throws Exception {
        int port = tunnel("localhost:" + _stubA, "h", "u:alice", "p:secret");
        Socket s = connect(port, "CONNECT 127.0.0.1:" + _echo + " HTTP/1.1\r\n\r\n");
        assertEquals("HTTP/1.0 200 Connection established", head(s.getInputStream()).split("\r\n")[0]);
        assertEchoes(s);
        // A body sent along with the head must follow it.
        s = connect(port, "POST http://127.0.0.1:" + _echo + "/ HTTP/1.1\r\nHost: x\r\nConnection: keep-alive\r\n\r\nbody");
        assertEquals("POST http://127.0.0.1:" + _echo + "/ HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n",
                     head(s.getInputStream()));
        assertEquals("body", new String(read(s.getInputStream(), 4), "utf-8"));

        // Without credentials at start, each proxy client must bring its own.
        port = tunnel("127.0.0.1:" + _stubB, "h");
        s = connect(port, "CONNECT 127.0.0.1:" + _echo + " HTTP/1.1\r\n\r\n");
        // With no credentials given at start, this proxy answers a client without a
        // Proxy-Authorization header with 407. The next request carries a Basic header for alice
        // and gets through.
        assertTrue(head(s.getInputStream()).startsWith("HTTP/1.0 407 "));
        s = connect(port, "CONNECT 127.0.0.1:" + _echo + " HTTP/1.1\r\nProxy-Authorization: Basic YWxpY2U6c2VjcmV0\r\n\r\n");
        assertTrue(head(s.getInputStream()).startsWith("HTTP/1.0 200 "));
        assertEchoes(s);
    }

    @Test
    public void socksProxyConnectsAndChecksClientPasswords() throws Exception {
        int port = tunnel("localhost:" + _stubA, "s", "u:alice", "p:secret");
        Socket s = connect(port, null);
        // socks returns the server's reply code, and 0 means the CONNECT succeeded.
        assertEquals(0, socks(s, null, _echo));
        assertEchoes(s);

        port = tunnel("127.0.0.1:" + _stubB, "s");
        s = connect(port, null);
        assertEquals(0, socks(s, "alice:secret", _echo));
        assertEchoes(s);
        // Here 1 comes from the password sub-negotiation in socks failing, not from a CONNECT
        // reply.
        assertEquals(1, socks(connect(port, null), "alice:wrong", _echo));
    }

    @Test
    public void portForwardCarriesData() throws Exception {
        // tunnel turns the HOST:PORT word into LPORT:HOST:PORT, so connecting to the returned port
        // reaches the echo server.
        assertEchoes(connect(tunnel("localhost:" + _stubA, "127.0.0.1:" + _echo, "u:alice", "p:secret"), null));
    }

    @Test
    public void compressedTunnelCarriesData() throws Exception {
        // The c option applies to the port forward and to the HTTP proxy alike. Plain data and a
        // proxied GET must both come through the compressed pipe unchanged.
        assertEchoes(connect(tunnel("localhost:" + _stubA, "127.0.0.1:" + _echo, "u:alice", "p:secret", "c"), null));
        Socket s = connect(tunnel("localhost:" + _stubA, "h", "u:alice", "p:secret", "c"),
                           "GET http://127.0.0.1:" + _echo + "/ HTTP/1.1\r\n\r\n");
        assertEquals("GET http://127.0.0.1:" + _echo + "/ HTTP/1.1\r\nConnection: close\r\n\r\n",
                     head(s.getInputStream()));
    }

    // A pipe picks up the server's session key; a later one with no password gets in by it.
    @Test
    public void sessionKeyAuthenticatesALaterConnection() throws Exception {
        assertEchoes(connect(tunnel("localhost:" + _stubA, "127.0.0.1:" + _echo, "u:alice", "p:secret"), null));
        // This pipe sets no Authorization header, and stub A accepts no anonymous requests. The
        // stub can therefore only let it in through a session key in the URL, left by the earlier
        // pipe to localhost. PEERNAME is the target address the stub reports on success.
        HttpsPipe pipe = new HttpsPipe(new URL("https://localhost:" + _stubA + "/tunnel/127.0.0.1/" + _echo), null);
        pipe.connect();
        assertEquals("127.0.0.1", pipe.getCon().getHeaderField("PEERNAME"));
        pipe.close();
    }

    @Test
    public void serverRefusalsReachTheProxyClients() throws Exception {
        // 403: bob may sign in but not tunnel.
        int socksPort = tunnel("localhost:" + _stubA, "s", "u:bob", "p:pw");
        // The server's 403 for bob must come back to a SOCKS5 client as reply code 2 and to an
        // HTTP proxy client as a 403 status.
        assertEquals(2, socks(connect(socksPort, null), null, _echo));
        int httpPort = tunnel("localhost:" + _stubA, "h", "u:bob", "p:pw");
        Socket s = connect(httpPort, "CONNECT 127.0.0.1:" + _echo + " HTTP/1.1\r\n\r\n");
        assertTrue(head(s.getInputStream()).startsWith("HTTP/1.0 403 "));

        // 503: nothing listens on the target port.
        int closed = freePort();
        socksPort = tunnel("localhost:" + _stubA, "s", "u:alice", "p:secret");
        // The stub fails to connect to the closed port and answers 503. This must come back as
        // SOCKS5 code 5 and as an HTTP 503 status.
        assertEquals(5, socks(connect(socksPort, null), null, closed));
        httpPort = tunnel("localhost:" + _stubA, "h", "u:alice", "p:secret");
        s = connect(httpPort, "CONNECT 127.0.0.1:" + closed + " HTTP/1.1\r\n\r\n");
        assertTrue(head(s.getInputStream()).startsWith("HTTP/1.0 503 "));
    }

    /** Runs a command whose "h", "s" or "HOST:PORT" word gets a free local port; returns that port. */
    static int tunnel(String... args) throws IOException {
        // The port is free when chosen but is not held, so another process could take it before
        // run opens it.
        int port = freePort();
        args[1] = args[1].length() == 1 ? args[1] + ":" + port : port + ":" + args[1];
        // This has to come before run, whose server check and listeners use the static
        // credentials.
        HttpsTunnel.getUserPass(args);
        assertTrue(new HttpsTunnel().run(args));
        return port;
    }

    static Socket connect(int port, String request) throws IOException {
        Socket s = new Socket("localhost", port);
        // Any read that waits 10 seconds throws, so a tunnel that stops answering fails the test.
        s.setSoTimeout(10000);
        if (request != null) {
            s.getOutputStream().write(request.getBytes("utf-8"));
        }
        return s;
    }

    static void assertEchoes(Socket s) throws IOException {
        for (String msg : new String[] {"ping", "a second message"}) {
            s.getOutputStream().write(msg.getBytes("utf-8"));
            assertEquals(msg, new String(read(s.getInputStream(), msg.length()), "utf-8"));
        }
        s.close();
    }

    /** A SOCKS5 CONNECT to 127.0.0.1:port, with user:pass when given; returns the reply code. */
    static int socks(Socket s, String userPass, int port) throws IOException {
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        // Greeting: version 5, one method, either 0 (no authentication) or 2 (user and password).
        // The reply's second byte must echo the chosen method.
        out.write(new byte[] {5, 1, (byte)(userPass == null ? 0 : 2)});
        assertEquals(userPass == null ? 0 : 2, read(in, 2)[1]);
        if (userPass != null) {
            String[] up = userPass.split(":");
            // User and password sub-negotiation, version 1. Each length is written as one byte and
            // taken from the string's length, so it is correct only for ASCII names up to 255
            // characters.
            out.write(1);
            out.write(up[0].length());
            out.write(up[0].getBytes("utf-8"));
            out.write(up[1].length());
            out.write(up[1].getBytes("utf-8"));
            if (read(in, 2)[1] != 0) {
                return 1;
            }
        }
        out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte)(port >> 8), (byte)port});
        byte[] reply = read(in, 2);
        if (reply[1] == 0) {
            // On success, the rest of the reply (reserved byte, address type, four address bytes,
            // two port bytes) is 8 bytes. They are read here so the echoed data that follows
            // starts clean.
            read(in, 8);
        }
        return reply[1];
    }

    static byte[] read(InputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        // read may return fewer bytes than asked for, so this loops until len bytes are in. A
        // stream that ends first throws, with the count received.
        for (int n = 0; n < len;) {
            int r = in.read(b, n, len - n);
            if (r < 0) {
                throw new IOException("Closed after " + n + " bytes");
            }
            n += r;
        }
        return b;
    }

    /** The response head, up to and with the empty line. */
    static String head(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time so nothing past the empty line is taken from the stream. Each
        // byte becomes one char, so only single-byte text comes back intact. If the stream ends
        // first, the partial head is returned.
        while (!sb.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            sb.append((char)c);
        }
        return sb.toString();
    }

    static int freePort() throws IOException {
        // The socket closes at once, so the port is free but not held.
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    static int startStub(String name, String... args) throws Exception {
        int port = freePort();
        // The stub source file runs directly under this JVM's java launcher. Its keystore is the
        // file this JVM names as its trust store, so the certificate the stub serves is one the
        // client checks against.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/TunnelServer.java", "-k", System.getProperty("javax.net.ssl.trustStore"), "" + port));
        cmd.addAll(Arrays.asList(args));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File("target/stub-" + name + ".log")).start();
        // The hook ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Tries a plain TCP connect every 200 ms for up to 60 seconds. The assertion fails at once
        // if the process has died, and otherwise when time runs out.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                new Socket("localhost", port).close();
                return port;
            } catch (IOException e) {
                assertTrue("stub " + name + " did not start", p.isAlive() && System.currentTimeMillis() < end);
            }
        }
    }

    interface Task {
        void run() throws Exception;
    }

    /**
     * Exceptions end the thread silently, for example when an echo client resets its connection.
     */
    static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        // The loop stops at end of stream. Closing out then ends the client's reads of the echo.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        out.close();
    }
}
