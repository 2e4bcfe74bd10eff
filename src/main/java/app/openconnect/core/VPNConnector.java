/*
 * Binds a UI component to the VPN service as soon as it is constructed. On each report from the
 * service, it turns the running byte totals into the change since the previous report and then
 * calls the subclass's onUpdate. The service keeps the connector in its list from
 * onServiceConnected until unbind and calls update on the main thread. For an activity, a failure
 * message left by the service is shown once in an alert and then cleared.
 */
package app.openconnect.core;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixtenor.service.OpenVpnService;

/** Binds to the VPN service and hands each of its reports to onUpdate, with the bytes since the last one. */
public abstract class VPNConnector {

    public static class Stats {
        public long rxBytes;
        public long txBytes;
    }

    public OpenVpnService service;
    public boolean statsValid;
    public final Stats deltaStats = new Stats();
    private Stats lastStats;
    private AlertDialog activeDialog;
    private final Context context;
    private final boolean isActivity;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        this.isActivity = isActivity;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void update() {
        if (service == null) {
            return;
        }
        Stats stats = service.getStats();
        // The first report after binding only records the totals; deltas and statsValid start with
        // the second, e.g. rx totals 500 then 800 give deltaStats.rxBytes 300.
        if (lastStats != null) {
            deltaStats.rxBytes = stats.rxBytes - lastStats.rxBytes;
            deltaStats.txBytes = stats.txBytes - lastStats.txBytes;
            statsValid = true;
        }
        lastStats = stats;
        // Only activities show the alert, and only in state 6; clearing failureMessage keeps later
        // reports and other connectors from showing it again.
        if (isActivity && service.getConnectionState() == 6 && service.failureMessage != null) {
            stopActiveDialog();
            activeDialog = new AlertDialog.Builder(context).setMessage(service.failureMessage)
                    .setPositiveButton(android.R.string.ok, null).show();
            service.failureMessage = null;
        }
        onUpdate(service);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = null;
    }

    public void unbind() {
        // Leaving the service's list first stops it calling update on this connector after
        // unbinding.
        if (service != null) {
            service.removeConnector(this);
            service = null;
        }
        context.unbindService(connection);
    }
}
