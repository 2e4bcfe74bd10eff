/*
 * Runs a VPN session on a worker thread. The worker reads the server and credentials from
 * UserDefaults, logs in over a line-based socket protocol, builds the tunnel with the address the
 * server returns, then pings once a second. Each state change and each ping posts a report to the
 * main thread, where every registered VPNConnector pulls the state and byte counts. The socket
 * field marks the current session; stopVPN clears it and closes the socket and tunnel, which ends
 * the worker's blocking read.
 */
package com.ixtenor.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

/**
 * Connects to the stored server with the stored credentials and keeps the session alive.
 * States: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected.
 * Bound connectors hear of every state change and of new byte counts on the main thread.
 */
public class OpenVpnService extends VpnService {

    public Date startTime;
    public String failureMessage;
    /**
     * Starts at 6, so a fresh service reads as disconnected; volatile because the worker writes it
     * and the main thread reads it.
     */
    private volatile int state = 6;
    private volatile Socket socket;
    private ParcelFileDescriptor tunnel;
    private long rxBytes, txBytes;
    private final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder; any other
        // bind, such as VPNConnector's, gets the local binder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            // A running session is stopped first; its worker then fails, sees that socket no
            // longer points to it, and exits without touching state.
            if (socket != null) {
                stopVPN();
            }
            Socket session = new Socket();
            // Set before the thread starts, so the worker's catch can tell whether it is still the
            // current session.
            socket = session;
            failureMessage = null;
            new Thread(() -> run(profile, session)).start();
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void run(VpnProfile profile, Socket session) {
        UserDefaults userDefaults = new UserDefaults(this);
        try {
            setState(1);
            String[] server = userDefaults.getAnyConnectServer().split(":");
            session.connect(new InetSocketAddress(server[0], server.length > 1 ? Integer.parseInt(server[1]) : 443), 10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(session.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = session.getOutputStream();
            send(out, "AUTH " + userDefaults.getUserName() + " " + userDefaults.getPassword());
            String[] reply = receive(in).split(" ", 2);
            if (!reply[0].equals("OK")) {
                throw new IOException(reply.length > 1 ? reply[1] : "The server refused the login");
            }
            setState(3);
            // Reports only post a task, and each update reads the state when it runs, so
            // connectors can miss the short states 3 and 4 entirely.
            setState(4);
            // A single /32 address, with the session labelled by the profile name.
            tunnel = new Builder().setSession(profile.name).addAddress(InetAddress.getByName(reply[1]), 32).establish();
            startTime = new Date();
            setState(5);
            // Pings until something throws: a closed socket, the server closing the connection, or
            // an interrupt during sleep.
            for (long n = 1; ; n++) {
                Thread.sleep(1000);
                send(out, "PING " + n);
                receive(in);
                report();
            }
        } catch (Exception e) {
            // Only the current session records a failure and stops; a session already replaced, or
            // closed by stopVPN, exits quietly.
            if (session == socket) {
                failureMessage = e.getMessage() == null ? e.toString() : e.getMessage();
                stopVPN();
            }
        }
    }

    private void send(OutputStream out, String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.flush();
        synchronized (this) {
            // Counts the bytes sent, newline included, under the service lock, so getStats sees
            // matching totals.
            txBytes += bytes.length;
        }
    }

    private String receive(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("The server closed the connection");
        }
        synchronized (this) {
            // readLine drops the line end, so one byte is added back for the newline, e.g. "PONG
            // 1" counts as 7 bytes.
            rxBytes += line.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        return line;
    }

    private void setState(int newState) {
        state = newState;
        report();
    }

    private void report() {
        // Runs on the main thread; the copy-on-write list lets connectors add or remove themselves
        // while it iterates.
        mainHandler.post(() -> {
            for (VPNConnector connector : connectors) {
                connector.update();
            }
        });
    }

    /**
     * Returns a new snapshot on each call, so VPNConnector can keep the previous one to compute
     * deltas.
     */
    public synchronized VPNConnector.Stats getStats() {
        VPNConnector.Stats stats = new VPNConnector.Stats();
        stats.rxBytes = rxBytes;
        stats.txBytes = txBytes;
        return stats;
    }

    public int getConnectionState() {
        return state;
    }

    public void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    public void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    public void stopVPN() {
        Socket session = socket;
        // Cleared before closing, so the worker's catch sees it is no longer the current session
        // and does not call stopVPN again.
        socket = null;
        try {
            if (session != null) {
                session.close();
            }
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
        }
        tunnel = null;
        setState(6);
    }

    /** Time since the given moment, as h:mm:ss or mm:ss. */
    public static String formatElapsedTime(long since) {
        // since is a wall-clock time in milliseconds; e.g. 65 seconds ago gives "01:05".
        return DateUtils.formatElapsedTime((System.currentTimeMillis() - since) / 1000);
    }

    /** Bytes in SI (kB, MB, ...) or binary (KiB, MiB, ...) units. */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp picks the unit power, e.g. 1536 in binary gives exp 1 and "1.5 KiB", and 1500000 in
        // SI gives exp 2 and "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
