package com.ixtenor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixtenor.service.OpenVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import standin.StandInServers;

/** Plays the Android system's part under Robolectric: starts what the app asks for, connects binds, answers the VPN consent. */
class Host {

    /**
     * Shared by all tests in the JVM, and null until startServers runs.
     */
    static StandInServers servers;
    private static OpenVpnService service;

    /**
     * Synchronized with the null check, so only the first caller builds the servers. Port 0 lets
     * the system pick a free account port. The "expired" account's last day has passed, so its
     * logins are refused, while "demo" is accepted.
     */
    static synchronized void startServers() throws Exception {
        if (servers == null) {
            servers = new StandInServers(0, "demo:demo:2099-12-31", "expired:expired:2020-01-01");
        }
    }

    /** The VPN service of this test's app, created as the system creates it for the first bind. */
    static OpenVpnService service() {
        // Each test gets a fresh application, so a service built for an earlier test no longer
        // matches here and is built again.
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            service = Robolectric.buildService(OpenVpnService.class).create().get();
            // Binds to this ComponentName now return the binder of the instance the tests hold, so
            // calls made through the app and through service() reach the same object.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), OpenVpnService.class), service.onBind(new Intent()));
        }
        return service;
    }

    /** Starts the activity that the intent names, as the system would. */
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // Registers the bind first, so that an activity binding during setup() finds the service.
        service();
        // The intent must name its component: for an implicit intent getComponent() is null and
        // this throws, and a class that is not an Activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static ActivityController<? extends Activity> launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // If the manifest has no launcher activity, the launch intent is null and start throws.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Removes the intent from Robolectric's queue and gives null when nothing was started.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms sleep give the ten seconds. Idling first runs posted work before
        // each check, and the sleep gives background threads time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Follows a connect that DemoActivity asked for: GrantPermissionsActivity with the consent
     * given, the VPN service started, and DemoActivity resumed and bound to it again.
     */
    static OpenVpnService startVpn(ActivityController<DemoActivity> demo) throws Exception {
        // Peeks without taking the intent, so nextStarted below still finds it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Paused as the system pauses an activity that another one covers.
        demo.pause();
        Activity grant = start(nextStarted()).get();
        // Answers the consent request GrantPermissionsActivity started, as if the user accepted.
        shadowOf(grant).receiveResult(shadowOf(grant).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent started;  // Robolectric records each bind as a start too: the VPN start is the one with the UUID.
        // If no start with extras is queued, getNextStartedService gives null and getExtras()
        // throws.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started.getExtras() == null);
        service().onStartCommand(started, 0, 1);
        // Resuming lets DemoActivity bind again and see the running service.
        demo.resume();
        return service;
    }
}
