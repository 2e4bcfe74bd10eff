/*
 * Robolectric tests that drive DemoActivity end to end against servers started through Host and
 * StandInServers. They cover login, server choice, connecting through OpenVpnService, the SSL
 * tunnel, the status screen and the options menu. Settings are written straight into the same
 * user_defaults preferences that UserDefaults uses, and assertions read them back. Work posted to
 * the main looper runs only when the looper is idled, so several steps idle it or wait before
 * asserting.
 */
package com.ixtenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtenor.Application;
import com.ixtenor.model.OurUtility;
import com.ixtenor.pro.R;
import com.ixtenor.service.OpenVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Same file name and mode as UserDefaults, so what the test writes here is exactly what the
     * activity reads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("user_defaults", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // The static Application flags outlive a single test, so each test clears them after the
        // servers are up.
        Host.startServers();
        Application.isConnected = false;
        Application.isConnectAttempted = false;
    }

    @After
    public void tearDown() {
        // Ends any VPN session and SSL tunnel, so no open socket or local port carries over into
        // the next test.
        Host.service().stopVPN();
        OurUtility.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View content(Activity activity) {
        // The first child of the content frame is the view passed to setContentView, e.g.
        // HtmlActivity's WebView or About's TextView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** DemoActivity for the user with network 0 (etisalat) or 1 (du), logging in at the stand-in. */
    private ActivityController<DemoActivity> demo(String user, int network) {
        // Committed before the activity is built, so DemoActivity reads this user and network
        // during setup, and config_url sends the login to the account server's port.
        prefs.edit().putString("user_name", user).putInt("network", network)
                .putString("config_url", "http://localhost:" + Host.servers.accountPort() + "/api/login").commit();
        Host.service();
        return Robolectric.buildActivity(DemoActivity.class).setup();
    }

    /** Taps the state image and follows the connect until the screen shows Connected. */
    private OpenVpnService connect(ActivityController<DemoActivity> demo) throws Exception {
        demo.get().stateImage.performClick();
        OpenVpnService service = Host.startVpn(demo);
        // Waits on the screen rather than on the service, so the posted reports have reached the
        // activity before the caller asserts.
        Host.waitFor(() -> text(demo.get(), R.id.tv_status).equals("Connected"));
        return service;
    }

    private static void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensLoginThenDemoActivity() throws Exception {
        Activity login = Host.launch().get();
        ((TextView) login.findViewById(R.id.user_name)).setText("demo");
        login.findViewById(R.id.login_btn).performClick();
        DemoActivity demo = (DemoActivity) Host.start(Host.nextStarted()).get();
        // The title joins the app name and its version.
        assertEquals("Ixtenor Pro (V1.0)", text(demo, R.id.toolbar_title));
        assertEquals("Expiry: ", text(demo, R.id.tv_remaining_days));
        assertEquals("demo", text(demo, R.id.username));
        assertTrue(demo.etisalatRadio.isChecked());
        // No disconnect item is offered while no VPN is up.
        assertNull(demo.toolbar.getMenu().findItem(R.id.menu_disconnect));

        // With logged_in stored, a fresh launch goes straight to DemoActivity without the form.
        prefs.edit().putBoolean("logged_in", true).commit();
        Host.launch();
        assertEquals(DemoActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void connectLogsInAndTakesTheNextDuServerRoundRobin() throws Exception {
        ActivityController<DemoActivity> demo = demo("demo", 1);
        // State 5 is connected in OpenVpnService's numbering.
        assertEquals(5, connect(demo).getConnectionState());
        assertTrue(prefs.getBoolean("logged_in", false));
        String[] du = prefs.getString("du_servers", "").split(",");
        // Login saved two du servers; the first connect took the second entry, and the next call
        // wraps around to the first, so the choice rotates through the list.
        assertEquals(2, du.length);
        assertEquals(du[1], prefs.getString("anyconnect_server", ""));
        demo.get().connectToNextServer();
        assertEquals(du[0], prefs.getString("anyconnect_server", ""));
    }

    @Test
    public void loginAndConnectErrorPaths() throws Exception {
        // The flag and both lists are seeded so that the failed login can be seen clearing them.
        prefs.edit().putBoolean("logged_in", true).putString("du_servers", "a").putString("etisalat_servers", "b").commit();
        DemoActivity demo = demo("nobody", 1).get();
        demo.stateImage.performClick();
        // The account server refuses the user nobody, and the refusal clears logged_in.
        Host.waitFor(() -> !prefs.getBoolean("logged_in", true));
        // Both lists are reset to empty strings, not removed: a missing key would print as "null"
        // and fail this check.
        assertEquals("", prefs.getString("du_servers", null) + prefs.getString("etisalat_servers", null));
        // The HUD's layout holds the label at index 0 and the progress bar at index 1.
        ProgressBar bar = (ProgressBar) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int progress = bar.getProgress();  // the HUD is down, so its progress stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(progress, bar.getProgress());
        // A failed login starts no other activity.
        assertNull(Host.nextStarted());

        demo.duRadio.setChecked(false);
        demo.connectToNextServer();
        // With no network radio checked, connecting is refused with a toast.
        assertEquals("Please select network", ShadowToast.getTextOfLatestToast());

        // The radio is still unchecked here, so getting the internet message shows that the
        // connection check comes before the network choice check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        demo.connectToNextServer();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds one server entry as JSON; ssl_ip is ip with an "s" in front, so the assertions show
     * which of the two fields was stored.
     */
    private static String server(int network, int type, String ip) {
        return String.format("{\"network\":%d,\"connection_type\":%d,\"ip\":\"%s\",\"ssl_ip\":\"s%s\"}", network, type, ip, ip);
    }

    @Test
    public void saveServerListsSplitsByNetworkAndConnectionType() {
        DemoActivity demo = demo("demo", 0).get();
        demo.saveServerLists("[" + String.join(",", server(0, 2, "a"), server(0, 1, "b"), server(1, 2, "c"),
                server(1, 1, "d"), server(2, 2, "e"), server(3, 2, "f")) + "]");
        demo.saveServerLists("[" + server(3, 2, "g") + "]");
        // Per these values, etisalat_servers gets the ssl_ip of connection type 2 entries on
        // networks 0 and 1; du_servers gets the ip of a, b and e; d and f appear in neither.
        assertEquals("sa,sc", prefs.getString("etisalat_servers", ""));
        // The second call, holding only a network 3 entry, left both stored lists as the first
        // call set them.
        assertEquals("a,b,e", prefs.getString("du_servers", ""));
    }

    @Test
    public void etisalatConnectGoesThroughTheSslTunnel() throws Exception {
        // The seeded SNI must reach the TLS server, which lastSni records.
        prefs.edit().putString("sni", "vpn.ixtenor.test").commit();
        ActivityController<DemoActivity> demo = demo("demo", 0);
        connect(demo);
        String[] server = prefs.getString("anyconnect_server", "").split(":");
        int port = Integer.parseInt(server[1]);
        assertEquals("127.0.0.1", server[0]);
        // For network 0, the VPN connects to a loopback port between 11999 and 12998, the local
        // end of the SSL tunnel.
        assertTrue(port >= 11999 && port <= 12998);
        assertEquals("vpn.ixtenor.test", StandInServers.lastSni);
        demo.get().stopVpn();
        // After stopVpn, the tunnel's local port must refuse connections; the check stays false
        // while a connect still succeeds.
        Host.waitFor(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void connectedScreenShowsStatsAndTheBandwidthLabel() throws Exception {
        ActivityController<DemoActivity> demo = demo("demo", 1);
        DemoActivity activity = demo.get();
        Object dialog = ShadowDialog.getLatestDialog();
        activity.networkButton.performClick();
        // Before connecting, the network button opens no new dialog, so the latest dialog is still
        // the same object.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        connect(demo);
        // Stats show once a report carries sent bytes, and the pings send bytes every second.
        Host.waitFor(() -> activity.statsLayout.getVisibility() == View.VISIBLE && !text(activity, R.id.tv_up_speed).equals("0 B"));
        // Session time is mm:ss, as formatElapsedTime prints it for under an hour.
        assertTrue(text(activity, R.id.tv_session_time).matches("\\d\\d:\\d\\d"));
        // The per-report download count is nonzero and below one unit, so humanReadableByteCount
        // prints it in plain B.
        assertTrue(text(activity, R.id.tv_down_speed).matches("[1-9]\\d* B"));
        // No route to the fixed test URL here: 0 kbit/s.
        Host.waitFor(() -> activity.networkButton.getVisibility() == View.VISIBLE);
        activity.networkButton.performClick();
        // A 0 kbit/s result is labelled Bad Network.
        assertEquals("Bad Network", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void stateMappingAndBandwidthThresholds() throws Exception {
        DemoActivity demo = demo("demo", 1).get();
        demo.speedTestStarted = true;
        OpenVpnService service = Host.service();
        Field state = OpenVpnService.class.getDeclaredField("state");
        state.setAccessible(true);
        // Each row holds a state, its drawable and the network radio group's visibility: states 1,
        // 3 and 4 show loading, 5 shows connected, and only 6 shows the connect icon and the
        // network choice.
        int[][] cases = {{4, R.drawable.ic_loading, View.INVISIBLE}, {1, R.drawable.ic_loading, View.INVISIBLE},
                {3, R.drawable.ic_loading, View.INVISIBLE}, {5, R.drawable.ic_connected, View.INVISIBLE},
                {6, R.drawable.ic_connect_icon, View.VISIBLE}};
        for (int[] c : cases) {
            // Setting the private field directly tests updateOpenConnectUI without a real session
            // behind it.
            state.set(service, c[0]);
            demo.updateOpenConnectUI(service);
            assertEquals(c[1], shadowOf(demo.stateImage.getDrawable()).getCreatedFromResId());
            assertEquals(c[2], demo.findViewById(R.id.radioGroup).getVisibility());
            // Disconnect is offered in every state but 6, and Application.isConnected is true only
            // in state 5.
            assertEquals(c[0] != 6, demo.optionsMenuShowsDisconnect);
            assertEquals(c[0] == 5, Application.isConnected);
        }

        // NetworkTest is an inner class reached by reflection, built with the activity as its
        // outer instance.
        Class<?> test = Class.forName(DemoActivity.class.getName() + "$NetworkTest");
        Constructor<?> create = test.getDeclaredConstructor(DemoActivity.class, Context.class);
        Method show = test.getDeclaredMethod("showBandwidthStatus", String.class);
        create.setAccessible(true);
        show.setAccessible(true);
        // Pairs of result and label: up to 150 is Bad, 151 to 550 is Average, and above 550 is
        // Good, so the bounds 150 and 550 belong to the lower band.
        String[] results = {"150", "Bad", "151", "Average", "550", "Average", "551", "Good", "2001", "Good"};
        for (int i = 0; i < results.length; i += 2) {
            show.invoke(create.newInstance(demo, app), results[i]);
            // The label change goes through the main looper, so the looper runs before the tag is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(results[i + 1] + " Network", demo.networkButton.getTag());
        }
    }

    @Test
    public void wrongPasswordAtTheVpnServerEndsDisconnectedWithTheReason() throws Exception {
        ActivityController<DemoActivity> demo = demo("demo", 1);
        demo.get().stateImage.performClick();
        // Waits for the account login to finish before changing the password, so only the VPN
        // server sees the wrong one.
        Host.waitFor(() -> prefs.getBoolean("logged_in", false));
        prefs.edit().putString("password", "wrong").commit();
        Host.startVpn(demo);
        // The failure reaches the screen as VPNConnector's alert, carrying the server's refusal
        // text.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("wrong user name or password"));
        assertEquals("Disconnected", text(demo.get(), R.id.tv_status));
    }

    @Test
    public void disconnectAsksAndYesStopsTheVpn() throws Exception {
        ActivityController<DemoActivity> demo = demo("demo", 1);
        OpenVpnService service = connect(demo);
        shadowOf(demo.get()).clickMenuItem(R.id.menu_disconnect);
        clickDialogButton(R.id.no_btn);
        // Answering no leaves the session connected at state 5.
        assertEquals(5, service.getConnectionState());
        // While connected, a tap on the state image also asks before disconnecting, and yes stops
        // the VPN.
        demo.get().stateImage.performClick();
        clickDialogButton(R.id.yes_btn);
        assertEquals("Disconnected", text(demo.get(), R.id.tv_status));
        assertNull(demo.get().toolbar.getMenu().findItem(R.id.menu_disconnect));
    }

    @Test
    public void logoutAsksThenClearsLoginAndOpensLogin() throws Exception {
        ActivityController<DemoActivity> demo = demo("demo", 1);
        OpenVpnService service = connect(demo);
        shadowOf(demo.get()).clickMenuItem(R.id.menu_logout);
        clickDialogButton(R.id.yes_btn);
        // Logout stops the VPN as well, ending in state 6.
        assertEquals(6, service.getConnectionState());
        assertFalse(prefs.getBoolean("logged_in", true));
        // Logout resets validity and du_servers to empty strings; a removed key would print as
        // "null" here.
        assertEquals("", prefs.getString("validity", null) + prefs.getString("du_servers", null));
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(demo.get().isFinishing());
    }

    @Test
    public void autoLogoutPollWaitsForTheVpnToBeDown() throws Exception {
        ActivityController<DemoActivity> demo = demo("demo", 1);
        connect(demo);
        prefs.edit().putBoolean("auto_logout", true).commit();
        // One poll interval with auto_logout on does not finish the activity while the VPN is up;
        // after stopVpn, the next poll does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(demo.get().HANDLER_INTERVAL));
        assertFalse(demo.get().isFinishing());
        demo.get().stopVpn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(demo.get().HANDLER_INTERVAL));
        assertTrue(demo.get().isFinishing());
    }

    @Test
    public void menuCopiesMailsAndOpensInfoPagesAndAbout() throws Exception {
        prefs.edit().putString("password", "secret").putString("validity", "2099-12-31").commit();
        DemoActivity demo = demo("demo", 1).get();
        shadowOf(demo).clickMenuItem(R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the user name and password on the clipboard as two labelled lines.
        assertEquals("Username : demo\nPassword : secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Credential Copied !!!", ShadowToast.getTextOfLatestToast());

        shadowOf(demo).clickMenuItem(R.id.menu_mail);
        // Mail goes out through a chooser, so the send intent sits inside EXTRA_INTENT.
        Intent mail = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Login Credential", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nExpiry Date : 2099-12-31"));

        // Pairs of menu item and the value extra it sends; the FAQ item sends 1005, which
        // HtmlActivity treats like any unknown value and shows the FAQ.
        int[] items = {R.id.menu_policy, 1001, R.id.menu_disclaimer, 1002, R.id.menu_terms, 1003, R.id.menu_faq, 1005};
        String[] pages = {"privacy", "disclaimer", "terms", "faq"};
        for (int i = 0; i < pages.length; i++) {
            shadowOf(demo).clickMenuItem(items[2 * i]);
            Intent intent = Host.nextStarted();
            assertEquals(items[2 * i + 1], intent.getIntExtra("value", 0));
            WebView page = (WebView) content(Host.start(intent).get());
            assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(page).getLastLoadedUrl());
        }

        shadowOf(demo).clickMenuItem(R.id.menu_about);
        assertEquals("Ixtenor Pro\nVersion 1.0", ((TextView) content(Host.start(Host.nextStarted()).get())).getText().toString());

        for (int id : new int[]{R.id.menu_refund_policy, R.id.menu_account, R.id.menu_sub}) {
            shadowOf(demo).clickMenuItem(id);
        }
        // None of these three items starts an activity.
        assertNull(Host.nextStarted());
    }
}
