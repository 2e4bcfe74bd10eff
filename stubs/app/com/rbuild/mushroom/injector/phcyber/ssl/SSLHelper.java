/*
 * Stand-in for an outside SSL tunnel library that no registry serves. It listens on the loopback at
 * the local port and carries each connection to host:port over TLS, with the SNI given (none when
 * empty), trusting only the certificate that OurUtility puts in the app's files folder.
 */
package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLHelper {

    private static final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private static ServerSocket listener;

    public static synchronized void runSSL(Context context, int localPort, String host, int port, String sni) throws Exception {
        stop();
        SSLSocketFactory factory = trusting(new File(context.getFilesDir(), "tunnel.crt"));
        ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        listener = server;
        new Thread(() -> {
            while (!server.isClosed()) {
                Socket local = null;
                try {
                    local = server.accept();
                    sockets.add(local);
                    Socket plain = new Socket(host, port);
                    sockets.add(plain);
                    // The SNI goes as the peer's name; an IP address as that name sends none.
                    SSLSocket remote = (SSLSocket) factory.createSocket(plain, sni.isEmpty() ? plain.getInetAddress().getHostAddress() : sni, port, true);
                    remote.startHandshake();
                    pipe(local, remote);
                    pipe(remote, local);
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                        close(local);
                    }
                }
            }
        }).start();
    }

    public static synchronized void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
        }
        close(sockets.toArray(new Socket[0]));
        sockets.clear();
        listener = null;
    }

    private static SSLSocketFactory trusting(File certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (InputStream in = new FileInputStream(certificate)) {
            keyStore.setCertificateEntry("tunnel", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /** Copies from one socket to the other until either side closes, then closes both. */
    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
            close(from, to);
        }).start();
    }

    private static void close(Socket... sockets) {
        for (Socket socket : sockets) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
