/*
 * Reads the logged_in flag once at launch to choose between the login form and DemoActivity. The
 * typed user name is trimmed, then committed before DemoActivity opens, so that screen already
 * reads it.
 */
package com.ixtenor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.utils.UserDefaults;

import com.ixtenor.pro.R;

/** The launcher: opens DemoActivity at once when logged in, else after a user name is given. */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        if (userDefaults.isLoggedIn()) {
            openDemo();
            // Returning before setContentView means a logged-in user never sees the form.
            return;
        }
        setContentView(R.layout.activity_login);
        EditText userName = findViewById(R.id.user_name);
        findViewById(R.id.login_btn).setOnClickListener(v -> {
            userDefaults.setUserName(userName.getText().toString().trim());
            userDefaults.save();
            openDemo();
        });
    }

    private void openDemo() {
        startActivity(new Intent(this, DemoActivity.class));
        // Finishing takes the login screen off the back stack, so Back from DemoActivity does not
        // return to it.
        finish();
    }
}
