/*
 * Stand-in for the hosts that can't be had here: the account server (HTTP login) and two VPN servers,
 * each with a plain port and a TLS front (key pair in stubs/server/tunnel.p12). Accounts come from the
 * command line as name:password:yyyy-MM-dd (the last day the account is valid).
 * Run from the project's root: java stubs/server/standin/StandInServers.java 8480 demo:demo:2030-12-31
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs the login endpoint and two servers on the loopback, each server with a plain listener and a
 * TLS front; every accepted socket gets its own thread, and stop() closes the HTTP server and
 * every listener that listen() registered.
 */
public class StandInServers {

    /** The SNI that the newest TLS session asked for, "" for none. */
    public static volatile String lastSni;
    /**
     * Maps a user name to {password, last valid day as yyyy-MM-dd}; a name given twice on the
     * command line keeps its last entry.
     */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final HttpServer http;
    /**
     * Counts the addresses handed out; session threads share it, so it is only touched inside
     * synchronized(this).
     */
    private int sessions;

    public StandInServers(int accountPort, String... accountArgs) throws Exception {
        for (String account : accountArgs) {
            // An argument with fewer than three parts throws here and aborts the constructor,
            // while parts after the third are ignored, so "a:b:c:d" stores password b and day c.
            String[] parts = account.split(":");
            accounts.put(parts[0], new String[]{parts[1], parts[2]});
        }
        // The same password opens the PKCS12 file and its private key.
        char[] password = "tunnelpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/server/tunnel.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        StringBuilder bundle = new StringBuilder();
        // Only the first server's ports are kept, for server_ip and server_ip_du in the login
        // reply, while ip_bundle lists both servers.
        final int[] servers = new int[2];
        for (int i = 0; i < 2; i++) {
            // Port 0 lets the system pick a free port, and listen() returns the port it got.
            int plain = listen(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), this::session);
            // Clients never reach the TLS socket directly: front() listens on another port, relays
            // to it, and that port is the one published as ssl_ip.
            int front = front(listen(tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()), this::session));
            if (i == 0) {
                servers[0] = plain;
                servers[1] = front;
            }
            // With plain port 40001 and front port 40003, the first entry reads
            // {"network":0,"connection_type":2,"ip":"localhost:40001","ssl_ip":"localhost:40003"},
            // and a comma precedes the second.
            bundle.append(i == 0 ? "" : ",").append(String.format(
                    "{\"network\":0,\"connection_type\":2,\"ip\":\"localhost:%d\",\"ssl_ip\":\"localhost:%d\"}", plain, front));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), accountPort), 0);
        http.createContext("/api/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            // An empty body yields one field "" that is stored as key "" with value "", so a
            // missing username stays null and check() refuses it, since HashMap.get(null) finds no
            // account.
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            String refusal = check(form.get("username"), form.get("password"));
            // Looked up only after check() passed, so the account exists here.
            String validity = refusal == null ? accounts.get(form.get("username"))[1] : "";
            String body = refusal != null
                    ? "{\"response_code\":\"0\",\"message\":\"" + refusal + "\"}"
                    : String.format("{\"response_code\":\"1\",\"server_ip\":\"localhost:%d\",\"server_ip_du\":\"localhost:%d\","
                            + "\"expire_in_days\":\"%d\",\"validity_date\":\"%s\",\"ip_bundle\":[%s]}", servers[0], servers[1],
                    ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(validity)), validity, bundle);
            System.out.println("Login " + form.get("username") + ": " + (refusal == null ? "accepted" : refusal));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The status is 200 even for refusals; clients tell them apart by response_code "1" or
            // "0".
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        System.out.println("Account server: http://localhost:" + http.getAddress().getPort() + "/api/login");
    }

    /** Null when the account may log in, else the reason why not. */
    private String check(String name, String password) {
        String[] account = accounts.get(name);
        if (account == null || !account[0].equals(password)) {
            return "You cannot use this account: wrong user name or password";
        }
        // isBefore keeps the account usable through its last day.
        return LocalDate.parse(account[1]).isBefore(LocalDate.now()) ? "You cannot use this account: it has expired" : null;
    }

    private int listen(ServerSocket listener, Consumer<Socket> handler) {
        listeners.add(listener);
        new Thread(() -> {
            // After stop() closes the listener, accept() throws, the error is ignored, and this
            // check ends the loop.
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> handler.accept(socket)).start();
                } catch (IOException ignored) {
                }
            }
        }).start();
        return listener.getLocalPort();
    }

    /** The TLS front: notes the SNI of each ClientHello, then relays the connection to the TLS port. */
    private int front(int tlsPort) throws IOException {
        return listen(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), client -> {
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] hello = new byte[5];
                in.readFully(hello);
                // Bytes 3 and 4 of the TLS record header hold the record length, big-endian, so
                // 0x02 0x00 means 512 more bytes and an array of 517; the ClientHello is taken to
                // fit in this first record.
                hello = Arrays.copyOf(hello, 5 + ((hello[3] & 0xff) << 8 | hello[4] & 0xff));
                in.readFully(hello, 5, hello.length - 5);
                // lastSni is shared by all connections, so with several at once a session may read
                // the SNI of another's hello.
                lastSni = sni(ByteBuffer.wrap(hello));
                Socket server = new Socket(InetAddress.getLoopbackAddress(), tlsPort);
                // The bytes already consumed are replayed, so the TLS listener sees the whole
                // ClientHello.
                server.getOutputStream().write(hello);
                new Thread(() -> relay(server, client)).start();
                relay(client, server);
            } catch (IOException ignored) {
            }
        });
    }

    /** The host name in a ClientHello's server_name extension, "" when it has none. */
    private static String sni(ByteBuffer hello) {
        // Skips the record header (5), handshake type and length (4), client version (2) and
        // random (32).
        hello.position(5 + 4 + 2 + 32);
        // Skips the session id after its one-byte length.
        hello.position(hello.position() + 1 + (hello.get() & 0xff));
        // Skips the cipher suites after their two-byte length.
        hello.position(hello.position() + 2 + (hello.getShort() & 0xffff));
        hello.position(hello.position() + 1 + (hello.get() & 0xff));
        // End of the extensions block, whose two-byte length follows the compression methods.
        int end = hello.position() + 2 + (hello.getShort() & 0xffff);
        while (hello.position() + 4 <= end) {
            int type = hello.getShort(), length = hello.getShort() & 0xffff;
            if (type == 0) {
                // The server_name body is a two-byte list length, a one-byte name type, then a
                // two-byte name length at offset 3, with the name from offset 5; only the first
                // name is read.
                byte[] name = new byte[hello.getShort(hello.position() + 3) & 0xffff];
                hello.position(hello.position() + 5).get(name);
                return new String(name, StandardCharsets.US_ASCII);
            }
            // Steps over an extension of any other type by its length.
            hello.position(hello.position() + length);
        }
        return "";
    }

    private static void relay(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            // Copies until end of stream; closing both sockets afterwards also ends the relay
            // running in the other direction.
            in.transferTo(out);
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    /** One VPN session: AUTH name password, answered OK address or FAIL reason, then PING n answered PONG n. */
    private void session(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String how = "plain";
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).startHandshake();
                how = "TLS, SNI \"" + lastSni + "\"";
            }
            // String.valueOf turns a null line (client closed early) into "null", which becomes
            // "Bad request".
            String[] auth = String.valueOf(in.readLine()).split(" ");
            // Requires exactly three space-separated words, so a password containing a space is a
            // bad request.
            String refusal = auth.length == 3 && auth[0].equals("AUTH") ? check(auth[1], auth[2]) : "Bad request";
            System.out.println("VPN session over " + how + ": " + (refusal == null ? auth[1] + " connected" : refusal));
            if (refusal != null) {
                out.println("FAIL " + refusal);
                return;
            }
            synchronized (this) {
                out.println("OK 10.8.0." + (2 + sessions++ % 250));
            }
            // Ends at end of stream or at the first line not starting with PING; "PING 7" is
            // answered "PONG 7".
            for (String line; (line = in.readLine()) != null && line.startsWith("PING"); ) {
                out.println("PONG" + line.substring(4));
            }
        } catch (IOException ignored) {
        }
    }

    public int accountPort() {
        // The bound port, which differs from the argument when the server was created with port 0.
        return http.getAddress().getPort();
    }

    public void stop() {
        // Stops at once; sockets already accepted stay open, only accepting stops.
        http.stop(0);
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the login port and the rest are accounts; the started threads keep the JVM
        // running after main returns.
        new StandInServers(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
    }
}
