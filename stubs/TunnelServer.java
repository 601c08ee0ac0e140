/*
 * Stand-in for the tunnel server, which cannot be had here: a small working
 * replacement, written from what the client sends and expects, for trying and
 * testing the client. JDK only:
 *
 *   java stubs/TunnelServer.java [-a] [-k KEYSTORE] PORT [[-n] USER:PASSWORD]...
 *
 *   -a  lets requests that carry no credentials at all through
 *   -k  the keystore (default stub.p12, password changeit); made with keytool
 *       when missing, with a self-signed certificate for localhost and 127.0.0.1
 *   -n  the account after it may sign in but not open tunnels
 *
 * Root: https://localhost:PORT/tunnel/, a pipe: GET /tunnel/HOST/PORT[?compress=1].
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelServer {
    private static final String _keyParam = "z9ZAqJtI";
    private static final String _storePass = "changeit";

    // Accounts as "USER:PASSWORD", the way a Basic header decodes.
    private static Set<String> _accounts = new HashSet<>();
    private static Set<String> _signInOnly = new HashSet<>();
    // Session keys issued, and the account of each.
    private static Map<String, String> _keys = new ConcurrentHashMap<>();
    private static boolean _anonymous = false;
    private static SecureRandom _random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String keystore = "stub.p12";
        int port = -1;
        boolean signInOnly = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-a")) {
                _anonymous = true;
            } else if (args[i].equals("-k")) {
                keystore = args[++i];
            } else if (args[i].equals("-n")) {
                signInOnly = true;
            } else if (port < 0) {
                port = Integer.parseInt(args[i]);
            } else {
                _accounts.add(args[i]);
                if (signInOnly) {
                    _signInOnly.add(args[i]);
                }
                signInOnly = false;
            }
        }
        if (port < 0) {
            System.out.println("Usage: java stubs/TunnelServer.java [-a] [-k KEYSTORE] PORT [[-n] USER:PASSWORD]...");
            System.exit(2);
        }
        if (!new File(keystore).exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore, "-storepass", _storePass, "-keypass", _storePass)
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, _storePass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, _storePass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(port);
        System.out.println("Tunnel server stand-in on https://localhost:" + port + "/tunnel/");
        for (;;) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    private static void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] lines = readHead(in).split("\r\n");
            System.out.println(lines[0]);
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            String[] request = lines[0].split(" ");
            String method = request[0], target = request[1], path = target, query = null;
            if (target.indexOf('?') >= 0) {
                path = target.substring(0, target.indexOf('?'));
                query = target.substring(target.indexOf('?') + 1);
            }
            Map<String, String> params = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nv = pair.split("=", 2);
                params.put(nv[0], nv.length > 1 ? nv[1] : "");
            }

            // An Authorization header decides; without one, a key this server issued.
            String auth = headers.get("authorization"), key = params.get(_keyParam), account = null;
            if (auth != null) {
                if (auth.startsWith("Basic ")) {
                    try {
                        String userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "utf-8");
                        account = _accounts.contains(userPass) ? userPass : null;
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else if (key != null) {
                account = _keys.get(key);
            } else if (_anonymous) {
                account = "";
            }
            if (account == null) {
                reply(s, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"tunnel\"\r\n", "Authentication required");
                return;
            }
            if (auth != null && key == null && headers.containsKey("seturlcookie")) {
                byte[] b = new byte[12];
                _random.nextBytes(b);
                String newKey = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                _keys.put(newKey, account);
                reply(s, "302 Found", "Location: https://" + headers.get("host") + target
                        + (query == null ? "?" : "&") + _keyParam + "=" + newKey + "\r\n", "");
                return;
            }
            String[] hostPort = path.startsWith("/tunnel/") ? path.substring(8).split("/") : new String[0];
            if (method.equals("HEAD") && (path.equals("/tunnel/") || path.equals("/tunnel"))) {
                reply(s, "200 OK", "", "");
            } else if (method.equals("GET") && headers.containsKey("httpspipe") && hostPort.length == 2
                    && hostPort[1].matches("[0-9]{1,5}")) {
                pipe(s, account, hostPort[0], Integer.parseInt(hostPort[1]), "1".equals(params.get("compress")));
            } else {
                reply(s, "404 Not Found", "", "No such resource");
            }
        } catch (IOException e) {
            close(s);
        }
    }

    private static void pipe(Socket s, String account, String host, int port, boolean compress) throws IOException {
        if (_signInOnly.contains(account)) {
            reply(s, "403 Forbidden", "", "No tunnel right");
            return;
        }
        Socket target = new Socket();
        try {
            target.connect(new InetSocketAddress(host, port), 10000);
        } catch (IOException e) {
            int socks = e instanceof UnknownHostException ? 4 : e instanceof ConnectException ? 5 : 1;
            reply(s, "503 Service Unavailable", "SOCKS5: " + socks + "\r\nEMSG: Cannot connect to "
                    + host + ":" + port + ": " + e.getMessage() + "\r\n", "Cannot connect");
            return;
        }
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nPEERNAME: " + target.getInetAddress().getHostAddress()
                + "\r\nConnection: close\r\n\r\n").getBytes("utf-8"));
        out.flush();
        // The marker goes in a write of its own, past what the client's HTTP reader takes.
        out.write(new byte[] {0x01, (byte)0xAB, (byte)0xDC, 0x55});
        out.flush();
        InputStream fromClient = s.getInputStream();
        if (compress) {
            fromClient = new InflaterInputStream(fromClient, new Inflater(true));
            out = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true), true);
        }
        final InputStream from = fromClient;
        final OutputStream toTarget = target.getOutputStream();
        new Thread(() -> relay(from, toTarget, s, target)).start();
        relay(target.getInputStream(), out, s, target);
    }

    // Copies until either side ends, then closes both sockets.
    private static void relay(InputStream in, OutputStream out, Socket a, Socket b) {
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
        }
        close(a);
        close(b);
    }

    private static void reply(Socket s, String status, String headers, String body) throws IOException {
        s.getOutputStream().write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes("utf-8"));
        s.getOutputStream().flush();
        close(s);
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 16384 && (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n"))) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("End of stream in request head");
            }
            head.append((char)c);
        }
        return head.toString();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }
}
