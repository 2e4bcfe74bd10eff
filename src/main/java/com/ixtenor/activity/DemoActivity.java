/*
 * Drives the main VPN screen: a tap on the state image logs in to a remote API, stores the
 * returned server lists, picks the next server for the checked network radio and hands a profile
 * to GrantPermissionsActivity to start the VPN. A VPNConnector created in onResume and unbound in
 * onPause reports service updates, which are posted to the UI thread to redraw status, stats, the
 * loading spin and the options menu. On the first connected state after a disconnect, a background
 * bandwidth test downloads a fixed file and tags the network button with a quality label. A
 * repeating handler checks the auto-logout flag while the screen is resumed. Shared state lives in
 * UserDefaults, in the static flags on Application and in fields such as speedTestStarted and
 * optionsMenuShowsDisconnect.
 */
package com.ixtenor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.FProgressHUD;
import app.utils.UserDefaults;

import com.ixtenor.Application;
import com.ixtenor.model.OurUtility;
import com.ixtenor.pro.R;
import com.ixtenor.requestHandler.APIService;
import com.ixtenor.requestHandler.ApiUtils;
import com.ixtenor.service.OpenVpnService;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoActivity extends AppCompatActivity {


    /**
     * Replaced with a new connector on every onResume and unbound in onPause, so it is only valid
     * between those two calls; updateOpenConnectUI and stopVpn guard against it or its service
     * being null.
     */
    VPNConnector mConn;
    /**
     * Bandwidth thresholds are in the same kilobit-per-second units that measureBandwidth returns:
     * up to 150 is bad, 151 to 550 is average, and anything above 550 is good.
     */
    public int AVERAGE_BANDWIDTH  = 550;
    public int GOOD_BANDWIDTH  = 2000;
    public int POOR_BANDWIDTH =150;

    FProgressHUD progressHud;
    /**
     * Read by onCreateOptionsMenu to pick which menu to inflate; set by updateOpenConnectUI, which
     * then calls invalidateOptionsMenu so the menu is rebuilt.
     */
    boolean optionsMenuShowsDisconnect = false;
    RadioButton etisalatRadio,duRadio;

    long speedTestStartTime;
    long speedTestEndTime;
    /**
     * Guards against starting more than one bandwidth test per connection: set when the connected
     * state first arrives and cleared only by the disconnected state.
     */
    boolean speedTestStarted = false;
    ImageButton networkButton;

    /**
     * Delay in milliseconds between auto-logout checks.
     */
    public long HANDLER_INTERVAL=5000;
    private RadioGroup radioGroup;
    private Handler logoutHandler;
    private Runnable logoutRunnable;


    Toolbar toolbar;
    private TextView tvSessionTime;
    private TextView tvDownSpeed;
    private TextView tvUpSpeed;
    ImageView stateImage;
    private TextView tvStatus;

    LinearLayout statsLayout;
    private TextView userName;
    private TextView tvRemainingDays;
    /**
     * The server picked by the last connectToNextServer call.
     */
    String currentServer;

    /**
     * Each call makes a new Handler bound to the main looper and posts at once. The runnable
     * re-posts itself every HANDLER_INTERVAL ms until onPause removes all callbacks. onResume
     * calls this every time, so the removal in onPause is what keeps loops from piling up. Logout
     * fires only when the stored flag is set and no VPN is connected.
     */
    private void checkAutoLogout(){
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                if(userDefaults.shouldAutoLogout()) {
                    if(!Application.isConnected) {
                        stopVpn();
                        logout();
                    }

                }
                // Rescheduling sits outside both ifs, so the check keeps repeating even when no
                // logout happens.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };
        logoutHandler.post(logoutRunnable);
    }
    /**
     * Builds a two-line username/password text from UserDefaults and sets it as the primary clip,
     * then shows a short toast.
     */
    private void copyCredential() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        String credentialText = "Username : "+userDefaults.getUserName() + "\nPassword : "+userDefaults.getPassword() ;
        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("Login Credential", credentialText);
        myClipboard.setPrimaryClip(myClip);

        Toast.makeText(getApplicationContext(), "Credential Copied !!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Binding a ServerSocket on the port, then closing it, is the test. Any IOException, such as
     * the port being in use, counts as not free.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The intent is pinned to one mail app package and wrapped in a chooser. Any exception from
     * building or starting it is only logged, so the user gets no feedback on failure.
     */
    private void sendCredentialViaMail() {

        try {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            String credentialText = "Username : "+userDefaults.getUserName() + "\nPassword : "+userDefaults.getPassword() + "\nExpiry Date : "+userDefaults.getValidity();
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,"");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Login Credential");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, credentialText);
            emailIntent.setType("text/html");
            emailIntent.setPackage("com.google.android.gm");
            this.startActivity(Intent.createChooser(emailIntent,"Send mail"));

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The three page helpers differ only in the integer put under the "value" extra, which
     * HtmlActivity uses to choose the page.
     */
    private void showDisclaimer() {
        Intent intent = new Intent(DemoActivity.this,HtmlActivity.class);
        intent.putExtra("value",1002);
        startActivity(intent);
    }

    private void showPrivacyPolicy() {
        Intent intent = new Intent(DemoActivity.this,HtmlActivity.class);
        intent.putExtra("value",1001);
        startActivity(intent);
    }

    private void showTerms() {
        Intent intent = new Intent(DemoActivity.this,HtmlActivity.class);
        intent.putExtra("value",1003);
        startActivity(intent);
    }


    /**
     * The profile's UUID travels under a key prefixed with the package name.
     * GrantPermissionsActivity is responsible for actually starting the VPN with it.
     */
    private void startOpenConnectVPN(VpnProfile profile) {
        Log.e("vpn","open connect");
        Intent intent = new Intent(DemoActivity.this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Status comes from mConn.service, not from the argument. Each branch updates
     * Application.isConnected and the menu flag, and invalidateOptionsMenu makes the action bar
     * switch between the menus with and without disconnect. States not listed in the switch leave
     * the UI unchanged.
     */
    final void updateOpenConnectUI(OpenVpnService service) {

        if (mConn == null || mConn.service == null)
            return;


        // connection states: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected
        switch (mConn.service.getConnectionState()){
            case 6:
                tvStatus.setText(R.string.disconnected);
                // Clearing isConnectAttempted here re-enables the login path in the state image
                // click handler.
                Application.isConnected = false;
                Log.e("log","-STATE_DISCONNECTED-");
                Application.isConnectAttempted = false;
                // Resetting this lets the next connection run a fresh bandwidth test.
                speedTestStarted = false;
                networkButton.setVisibility(View.INVISIBLE);
                stopAnimVpnLoading();
                stateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connect_icon));
                optionsMenuShowsDisconnect = false;
                invalidateOptionsMenu();
                statsLayout.setVisibility(View.INVISIBLE);
                radioGroup.setVisibility(View.VISIBLE);
                break;
            case 5:
                tvStatus.setText(R.string.connected);
                Application.isConnected = true;
                stopAnimVpnLoading();
                stateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connected));
                optionsMenuShowsDisconnect = true;
                Log.e("log","-STATE_CONNECTED-");
                invalidateOptionsMenu();
                // onUpdate may report state 5 many times; this guard keeps the test to a single
                // run per connection.
                if(!speedTestStarted) {
                    speedTestStarted = true;
                    // getApplicationContext is passed so the task does not hold the activity
                    // through its own field; the inner class still references the activity for its
                    // views.
                    new NetworkTest(getApplicationContext()).execute(new String[0]);
                }
                radioGroup.setVisibility(View.INVISIBLE);
                break;
            case 4:
                tvStatus.setText(R.string.connecting);
                Application.isConnected = false;
                startAnimVpnLoading();
                Log.e("log","-STATE_CONNECTING-");
                optionsMenuShowsDisconnect = true;
                invalidateOptionsMenu();
                radioGroup.setVisibility(View.INVISIBLE);
                break;
            case 3:
                Application.isConnected = false;
                optionsMenuShowsDisconnect = true;
                Log.e("log","-STATE_AUTHENTICATED-");
                invalidateOptionsMenu();
                break;
            case 1:
                Application.isConnected = false;
                optionsMenuShowsDisconnect = true;
                Log.e("log","-STATE_AUTHENTICATING-");
                invalidateOptionsMenu();
                break;
        }


    }



    /**
     * The runnable passes itself as the end action, so each 1200 ms, 360° turn starts the next.
     * The loop ends only when stopAnimVpnLoading cancels it.
     */
    public void startAnimVpnLoading() {
        // The status text is overwritten at once by callers that set R.string.connecting first, so
        // "Connecting VPN" is what shows while spinning.
        tvStatus.setText("Connecting VPN");
        stateImage.setImageResource(R.drawable.ic_loading);
        Runnable run = new Runnable() {
            public void run() {
                stateImage.animate().rotationBy(360f).withEndAction(this).setDuration(1200).setInterpolator(new LinearInterpolator()).start();
            }
        };
        run.run();
    }

    /**
     * Cancelling the ViewPropertyAnimator stops the self-restarting chain from
     * startAnimVpnLoading, and setRotation(0) undoes the partial turn it left behind.
     */
    public void stopAnimVpnLoading() {
        stateImage.clearAnimation();
        stateImage.animate().cancel();
        stateImage.setRotation(0);
    }




    /**
     * Stats show only when Application.isConnected is true and the connector reports valid stats;
     * otherwise the panel is hidden. The speed fields show deltaStats bytes, which is traffic
     * since the connector's last sample, not a running total. Session time is formatted from the
     * service's start time. Any exception, such as a null startTime, is logged and leaves the
     * views as they were.
     */
    void updateStats(OpenVpnService service) {

        if (Application.isConnected && mConn.statsValid) {
            try {
                statsLayout.setVisibility(View.VISIBLE);
                tvSessionTime.setText(OpenVpnService.formatElapsedTime(service.startTime.getTime()));
                tvUpSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                tvDownSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try {
                statsLayout.setVisibility(View.INVISIBLE);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }




    /**
     * Reuses the disconnect dialog layout as a one-button alert: the yes button is hidden and the
     * no button is relabelled OK and only dismisses. The dialog cannot be cancelled by back or by
     * tapping outside.
     */
    void showMessageDialog(String message){

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_disconnect);
        AppCompatButton yesButton = dialog.findViewById(R.id.yes_btn);
        AppCompatButton noButton = dialog.findViewById(R.id.no_btn);

        TextView titleTextView = dialog.findViewById(R.id.title);
        TextView messageTextView = dialog.findViewById(R.id.message);
        titleTextView.setText(getResources().getString(R.string.app));
        messageTextView.setText(message);
        yesButton.setVisibility(View.INVISIBLE);

        noButton.setText("OK");

        noButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The tag holds the quality label from the bandwidth test and is null until a test has
     * finished, so a tap before that does nothing.
     */
    void onNetworkButtonClicked(){
        if(networkButton.getTag() != null){
            showMessageDialog(""+networkButton.getTag());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class NetworkTest extends AsyncTask {
        Context context;
        public NetworkTest(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads a fixed image URL byte by byte into memory, then turns size and elapsed time
         * into kilobits per second. Example: 5,242,880 bytes in 2,500 ms gives 2 seconds by
         * integer division, 5,120 KB, 2,560 KB/s and a result of "20480". Elapsed time under 1,000
         * ms is clamped to 1 second. A non-200 response or any exception leaves speed at 0, which
         * the UI reads as a bad network.
         */
        protected String measureBandwidth(String... params) {

            int speed = 0;
            HttpURLConnection con = null;
            try {
                speedTestStartTime = System.currentTimeMillis();
                URL url = new URL("https://thewallpaper.co//wp-content/uploads/2016/10/very-high-resolution-images-for-desktop-cool-mac-windows-2560x1600.jpg");
                con = (HttpURLConnection) url.openConnection();
                if (con.getResponseCode() == 200) {
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    int b;
                    while ((b = in.read()) != -1) {
                        out.write(b);
                    }
                    out.close();
                    long bytes = out.size();
                    speedTestEndTime = System.currentTimeMillis();
                    long timeTakenMills = speedTestEndTime - speedTestStartTime;
                    // Without the floor of one, a download finishing in under a second would
                    // divide by zero.
                    long timeTakenSecs = Math.max(timeTakenMills / 1000, 1);  //Convert milliseconds to seconds, at least one
                    long kilobytePerSec = (bytes / 1024) / timeTakenSecs;
                    // kilobytePerSec is already a whole number, so the round-to-two-decimals step
                    // changes nothing, and the int cast drops the fraction.
                    speed = (int) ( Math.round(kilobytePerSec * 8 *100.0)/100.0);  //Convert bytes to kilobits

                }
            } catch (Exception e)
            {
                e.printStackTrace();


            } finally {

                // The connection is closed on every path, including when reading failed.
                if(con != null) {
                    con.disconnect();
                }
            }

            return speed+"";
        }

        /**
         * Posts to the UI thread even though onPostExecute already runs there. The parsed number
         * is bucketed against POOR, AVERAGE and GOOD bandwidth; values above GOOD get the same
         * label and icon as the good band. The button becomes visible only after a tag is set, so
         * onNetworkButtonClicked always has a label once it is shown.
         */
        protected void showBandwidthStatus(String result) {
            super.onPostExecute(result);

            DemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{

                        Log.e("res",result);
                        // A result that is not a number throws NumberFormatException, is caught
                        // below, and leaves the button hidden.
                        if(Integer.parseInt(result) <= POOR_BANDWIDTH){
                            networkButton.setTag("Bad Network");
                            networkButton.setBackgroundResource(R.drawable.ic_bad);
                        } else if(Integer.parseInt(result) > POOR_BANDWIDTH && Integer.parseInt(result) <= AVERAGE_BANDWIDTH){
                            networkButton.setTag("Average Network");
                            networkButton.setBackgroundResource(R.drawable.ic_average);
                        } else if(Integer.parseInt(result) > AVERAGE_BANDWIDTH && Integer.parseInt(result) <= GOOD_BANDWIDTH){
                            networkButton.setTag("Good Network");
                            networkButton.setBackgroundResource(R.drawable.ic_good);
                        } else {
                            networkButton.setTag("Good Network");
                            networkButton.setBackgroundResource(R.drawable.ic_good);
                        }

                        networkButton.setVisibility(View.VISIBLE);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return measureBandwidth((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBandwidthStatus((String)result );
        }
    }


    void showAbout(){
        Intent intent = new Intent(DemoActivity.this,About.class);
        startActivity(intent);
    }

    void showFaq(){
        Intent intent = new Intent(DemoActivity.this,HtmlActivity.class);
        intent.putExtra("value",1005);
        startActivity(intent);
    }



    /**
     * On yes, the dialog is dismissed before stopVpn and logout. logout then finishes this
     * activity and opens the login screen.
     */
    void showLogoutDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_logout);
        AppCompatButton yesButton = dialog.findViewById(R.id.yes_btn);
        AppCompatButton noButton = dialog.findViewById(R.id.no_btn);

        yesButton.setOnClickListener(v -> {

            dialog.dismiss();
            stopVpn();
            logout();
        });

        noButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }



    /**
     * Same non-cancellable pattern as the logout dialog, but yes only stops the VPN. The UI resets
     * when the service later reports the disconnected state.
     */
    void showDisconnectDialog(){

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_disconnect);
        AppCompatButton yesButton = dialog.findViewById(R.id.yes_btn);
        AppCompatButton noButton = dialog.findViewById(R.id.no_btn);

        yesButton.setOnClickListener(v -> {
            dialog.dismiss();
            stopVpn();
        });
        noButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

     /**
      * Stops the bound service if there is one, then calls OurUtility.stop, catching its failures,
      * and always stops the spin. So it is safe to call when nothing is connected.
      */
     void stopVpn() {
        if (mConn != null && mConn.service!=null) {
            mConn.service.stopVPN();

        }
         try {
             OurUtility.stop();

         } catch (Exception e) {
             e.printStackTrace();
         }
        stopAnimVpnLoading();
    }



     /**
      * Clears the session fields and auto-logout flag in one save before leaving, so the next
      * launch does not treat the user as logged in. Username and password are not cleared here.
      */
     void logout(){
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setLoggedIn(false);
        userDefaults.setValidity("");
        userDefaults.setEtisalatServerList("");
        userDefaults.setDuServerList("");
        userDefaults.setRemainingDays("");
        userDefaults.setShouldAutoLogout(false);
        userDefaults.save();
        startActivity(new Intent(DemoActivity.this, LoginActivity.class));
        finish();
    }


    /**
     * Draws random ports from 11999 to 12998 until isLocalPortFree succeeds. There is no retry
     * limit, so it loops for as long as every drawn port is taken.
     */
    public int nextFreePort() {
        int port = new Random().nextInt(1000) + 11999;
        while (true) {
            if (isLocalPortFree(port)) {
                return port;
            } else {
                port = new Random().nextInt(1000) + 11999;
            }
        }
    }


    /**
     * Wrapping with ViewPump lets its inflation interceptors act on every view this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * In the etisalat branch, hostName must be "host:port". Without a colon, index 1 throws; with
     * a non-numeric port, valueOf throws. Either exception is caught and logged, the attempt flag is
     * cleared so the next tap logs in again, and no VPN start follows. The stored server is then
     * replaced with getEncServer() plus the local port, so the VPN connects through that local
     * endpoint.
     */
    void connectToServer(String hostName){


        // The raw host is saved first so the direct branch connects to it unchanged. The etisalat
        // branch overwrites it below.
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setAnyConnectServer(hostName);
        userDefaults.save();
        VpnProfile vpnProfile;
        // Reuses the first stored profile, or creates one from a fixed address string if none
        // exist; the server actually used comes from UserDefaults.
        if (ProfileManager.getProfiles().size() > 0 ){
            vpnProfile = ProfileManager.getProfiles().iterator().next();
        } else {
            vpnProfile = ProfileManager.create("1.1.1.1");
        }
        if(etisalatRadio.isChecked()) {
            try {

                Log.e("---","---expected---");
                // A port is chosen before runSSL so the same number can be written into the stored
                // server address the VPN will connect to.
                int localServerPort = nextFreePort();
                SSLHelper.runSSL(this, localServerPort, hostName.split(":")[0], Integer.valueOf(hostName.split(":")[1]), userDefaults.getSni());
                userDefaults.setAnyConnectServer(userDefaults.getEncServer() + ":" + localServerPort);
                userDefaults.save();
                startOpenConnectVPN(vpnProfile);


            } catch (Exception e) {
                e.printStackTrace();
                Application.isConnectAttempted = false;
            }
        } else {
            startOpenConnectVPN(vpnProfile);
        }
    }

    /**
     * Progress wraps to 0 when it reaches 100, so the bar cycles through 1–99 about every 3 s (99
     * ticks of 30 ms), until the HUD is dismissed.
     */
    public void simulateProgressUpdate() {

        // A new Handler and counter are made per call, so each login starts its own ticking loop
        // at progress 1, 50 ms after the call.
        progressHud.setMaxProgress(100);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int progress;
            @Override public void run() {
                progress++;
                if (progress == 100) {
                    progress = 0;
                }
                progressHud.setProgress(progress);
                // After the wrap, progress is always under 100, so this test really depends only
                // on progressHud.isShowing. Dismissing the HUD in the login callbacks is what
                // stops the loop.
                if (progress < 100 && progressHud.isShowing()) {
                    handler.postDelayed(this, 30);
                } else {
                    progress = 0;
                }
            }
        }, 50);
    }


    /**
     * The HUD is shown and its fake progress starts before the request. The call runs on the IO
     * scheduler and its result is handled on the main thread. Every callback path but onComplete
     * dismisses the HUD. On success with a non-empty ip_bundle, the session and server lists are
     * saved and connectToNextServer is called. An empty bundle, a missing key or a non-success
     * code ends with no connection attempt.
     */
    void login(String configURL, String username, String pass,  String udid){
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        progressHud.show();
        simulateProgressUpdate();
        APIService mAPIService = ApiUtils.getAPIService();
        // The literal "225", "4", "1" and "1" arguments and the device fields are sent as given;
        // what they mean is decided by the API.
        mAPIService.login(configURL, Application.getInstance().prefix + username, pass, udid, "225", "4",Application.getInstance().getDeviceCountryCode(getApplicationContext()),Application.getInstance().getVersion(),Build.MANUFACTURER, Build.MODEL,  "Android", Build.VERSION.RELEASE, Build.CPU_ABI,Application.getInstance().getRootedState(), "1", "1",Application.getInstance().customAppID,userDefaults.getOneSignalID()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<String>() {
            @Override
            public void onNext(String response) {
                progressHud.dismiss();
                // A null or empty body is only logged; the user sees nothing beyond the HUD
                // closing.
                if (response != null && !response.equalsIgnoreCase("")) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // response_code is compared as a string, so a numeric 1 in the JSON would
                        // still match once getString converts it, but any other value takes the
                        // failure branch.
                        if (jsonResponse.getString("response_code").equals("1")) {
                            String mainIP = jsonResponse.getString("server_ip");
                            String duIP = jsonResponse.getString("server_ip_du");
                            String remainingDays = jsonResponse.getString("expire_in_days");
                            JSONArray ipArrayJSONArray = jsonResponse.getJSONArray("ip_bundle");
                            String expDate = jsonResponse.getString("validity_date");
                            // getJSONArray throws rather than returning null when the key is
                            // missing, so in that case the catch below ends the whole success
                            // path.
                            if(ipArrayJSONArray != null && ipArrayJSONArray.length() > 0){
                                userDefaults.setUserName(username);
                                userDefaults.setPassword(username);
                                saveServerLists(ipArrayJSONArray.toString());
                                userDefaults.setServer(mainIP);
                                userDefaults.setDuServer(duIP);
                                userDefaults.setRemainingDays(remainingDays);
                                userDefaults.setValidity(expDate);
                                userDefaults.setLoggedIn(true);
                                userDefaults.save();
                                connectToNextServer();
                            }
                        }else {
                            String msg = jsonResponse.getString("message");
                            // Only a failure message containing "cannot use" wipes both server
                            // lists and the logged-in flag; other failure messages change nothing
                            // stored.
                            if (!msg.isEmpty() && msg.contains("cannot use")) {
                                UserDefaults userDefaultsLoggedOut = new UserDefaults(getApplicationContext());
                                userDefaultsLoggedOut.setDuServerList("");
                                userDefaultsLoggedOut.setEtisalatServerList("");
                                userDefaultsLoggedOut.setLoggedIn(false);
                                userDefaultsLoggedOut.save();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else {
                    Log.e("Demo Login : ","Could not connect to server.");
                }

            }

            @Override
            public void onError(Throwable e) {
                progressHud.dismiss();
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }



    /**
     * Splits the server bundle into two comma-joined lists. Network 0 adds ssl_ip to the etisalat
     * list when connection_type is 2 and always adds ip to the du list. Network 1 adds only the
     * ssl_ip entry, under the same type-2 rule. Network 2 adds only ip to the du list. Other
     * network values are skipped. Example: {ip A, ssl_ip S, network 0, type 2} plus {ip B, network
     * 2} gives etisalat "S" and du "A,B". A missing key in any entry throws, and nothing is saved.
     */
    void saveServerLists(String jsonArray){

        String etisalatServerList ="";
        String duServerList = "";
        try {
            JSONArray array = new JSONArray(jsonArray);
            for (int k = 0; k < array.length(); k++) {
                JSONObject serverObject = array.getJSONObject(k);
                if(serverObject != null) {
                    String ipAddress = serverObject.getString("ip");
                    int networkType = serverObject.getInt("network");
                    int connectionType = serverObject.getInt("connection_type");
                    String sslIpAddress = serverObject.getString("ssl_ip");
                    if(networkType == 0) {
                        if (connectionType == 2) {
                            if (etisalatServerList.isEmpty())
                                etisalatServerList = sslIpAddress;
                            else
                                etisalatServerList = etisalatServerList + "," + sslIpAddress;
                        }
                        if (duServerList.isEmpty())
                            duServerList = ipAddress;
                        else
                            duServerList = duServerList + "," + ipAddress;
                    } else if(networkType == 1) {
                        if (connectionType == 2) {
                            if (etisalatServerList.isEmpty())
                                etisalatServerList = sslIpAddress;
                            else
                                etisalatServerList = etisalatServerList + "," + sslIpAddress;
                        }

                    } else if(networkType == 2) {
                        if (duServerList.isEmpty())
                            duServerList = ipAddress;
                        else
                            duServerList = duServerList + "," + ipAddress;
                    }

                }

            }
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());

            // An empty result does not overwrite the list, so a bundle with no matching entries
            // keeps whatever list was stored before.
            if(!etisalatServerList.isEmpty())
                userDefaults.setEtisalatServerList(etisalatServerList);
            if(!duServerList.isEmpty())
                userDefaults.setDuServerList(duServerList);
            userDefaults.save();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picks the list for the checked radio, stores that choice as network 0 or 1, then advances
     * the stored position by one, wrapping to 0 at the end. Example: list "a,b,c" with stored
     * position 2 gives 3, which wraps to 0 and connects to "a". An empty list splits to one empty
     * string, so "" is passed on. The attempt flag is set before connecting, and connectToServer
     * clears it if the tunnel setup fails.
     */
    void connectToNextServer(){
        if(Connectivity.isConnected(getApplicationContext())) {
            String[] serverArray = null;
            String serverList = "";
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            if (etisalatRadio.isChecked()) {
                serverList = userDefaults.getEtisalatServerList();
                userDefaults.setNetwork(0);
            } else if (duRadio.isChecked()) {
                serverList = userDefaults.getDUServerList();
                userDefaults.setNetwork(1);
            } else {
                Toast.makeText(getApplicationContext(), "Please select network",Toast.LENGTH_SHORT).show();
                return;
            }

            userDefaults.save();

            serverArray = serverList.split(",");
            int selectedServerPosition = userDefaults.getSelectedServerPosition() + 1;
            if (selectedServerPosition >= serverArray.length)
                selectedServerPosition = 0;
            userDefaults.setSelectedServerPosition(selectedServerPosition);
            userDefaults.save();
            currentServer = serverArray[selectedServerPosition];
            Application.isConnectAttempted = true;
            connectToServer(currentServer);
        }
        else {
            Toast.makeText(getApplicationContext(), "Please check your internet connection",Toast.LENGTH_SHORT).show();
        }
    }







    /**
     * Binds views, shows the app version in the toolbar title, restores the network radio from
     * UserDefaults (0 checks the first radio, anything else the second) and wires the click
     * handlers. Connection state is not read here; it arrives through the connector made in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        toolbar = findViewById(R.id.toolbar);
        radioGroup = findViewById(R.id.radioGroup);
        etisalatRadio = findViewById(R.id.eti);
        duRadio = findViewById(R.id.du);

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        try {
            // If package info cannot be read, the title falls back to the plain app name without a
            // version.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            mTitle.setText(getResources().getString(R.string.app) +" (V"+version+")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mTitle.setText(R.string.app);
        }


        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }


        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        networkButton = findViewById(R.id.networkbtn);
        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownSpeed = findViewById(R.id.tv_down_speed);
        tvUpSpeed = findViewById(R.id.tv_up_speed);
        statsLayout = findViewById(R.id.stats);
        statsLayout.setVisibility(View.INVISIBLE);
        stateImage = findViewById(R.id.img_state);
        tvStatus = findViewById(R.id.tv_status);
        userName = findViewById(R.id.username);
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());


        tvRemainingDays.setText("Expiry: "+userDefaults.getValidity());
        userName.setText(userDefaults.getUserName());

        if(userDefaults.getNetwork() == 0){
            etisalatRadio.setChecked(true);
            duRadio.setChecked(false);
        }else {
            etisalatRadio.setChecked(false);
            duRadio.setChecked(true);
        }

        // A tap starts login only when neither an attempt is in progress nor a connection is up;
        // in every other case it offers to disconnect.
        stateImage.setOnClickListener(view -> {
            if (!Application.isConnectAttempted && !Application.isConnected) {
                login(userDefaults.getConfigURL(), userDefaults.getUserName(), userDefaults.getUserName(), userDefaults.getUdid());
            }else {
                showDisconnectDialog();
            }
        });
        networkButton.setOnClickListener(view -> onNetworkButtonClicked());

        // Auto-dismiss is off, so the HUD stays up at full progress until the login callbacks
        // dismiss it explicitly.
        progressHud = FProgressHUD.create(this)
                .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setAutoDismiss(false)
                .setLabel("Connecting");

        // Failures from OurUtility.checkAndExtract are only logged, so the screen still opens.
        try {
            OurUtility.checkAndExtract(this);

        } catch (Exception e) {
            e.printStackTrace();
        }






    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        // updateOpenConnectUI sets this flag to true for states 1, 3, 4 and 5.
        if (optionsMenuShowsDisconnect) {

            // Both menus are inflated from resources; only the choice between them depends on
            // connection state.
            getMenuInflater().inflate(R.menu.customer_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.customer_menu_without_disconnect, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Disconnect only shows a confirmation; the VPN stops when the user confirms.
            case R.id.menu_disconnect:
                showDisconnectDialog();
                break;
            case R.id.menu_policy:
                showPrivacyPolicy();
                break;
            case R.id.menu_faq:
                showFaq();
                break;
            case R.id.menu_terms:
                showTerms();
                break;
            case R.id.menu_disclaimer:
                showDisclaimer();
                break;
            case R.id.menu_copy:
                copyCredential();
                break;
            case R.id.menu_mail:
                sendCredentialViaMail();
                break;
            case R.id.menu_about:
                showAbout();
                break;
            case R.id.menu_logout:
                showLogoutDialog();
                break;
            // These three items are consumed with no action, so they do not fall through to the
            // superclass handler.
            case R.id.menu_refund_policy:
                break;
            case R.id.menu_account:
                break;
            case R.id.menu_sub:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }



    @Override
    protected void onPause() {
        // mConn was created in the matching onResume, so it is non-null here. Unbinding stops
        // further onUpdate callbacks while the screen is in the background.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        try {
            // Removing all callbacks ends the auto-logout loop, so checks never run while the
            // screen is paused.
            logoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh connector is bound on every resume. The second constructor argument is passed as
        // given.
        mConn = new VPNConnector(this,true)
        {
            @Override
            public void onUpdate(OpenVpnService server)
            {


                // onUpdate may arrive off the main thread, so view work is posted to the UI
                // thread. When connected, stats are refreshed before the status UI so that one
                // update drives both.
                runOnUiThread(() -> {
                    // 5: connected
                    if (mConn.service.getConnectionState() == 5) {
                        updateStats(server);
                    }
                    updateOpenConnectUI(server);

                });

            }
        };
         // Restarts the auto-logout loop that onPause removed.
         checkAutoLogout();


    }



}
