/*
 * Asks the user for VPN consent only when it is not yet held, then starts OpenVpnService and
 * passes on the profile UUID extra this activity was launched with. It finishes in every case,
 * whether consent was given or refused.
 */
package com.ixtenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.ixtenor.service.OpenVpnService;

/** Asks for the VPN consent, then starts the VPN service for the profile that the intent names. */
public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // Consent already held: going through the result path directly makes both cases start
            // the service the same way.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The key is the package name plus ".UUID", the same key OpenVpnService reads to look
            // the profile up in ProfileManager.
            String key = getPackageName() + ".UUID";
            startService(new Intent(this, OpenVpnService.class).putExtra(key, getIntent().getStringExtra(key)));
        }
        finish();
    }
}
