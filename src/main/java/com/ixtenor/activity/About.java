/*
 * Shows the app name and version, centered in one text view built in code with no layout file.
 */
package com.ixtenor.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtenor.Application;
import com.ixtenor.pro.R;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        // Two lines: the app name string, then "Version " followed by the version name, or nothing
        // after it when the package lookup fails; Application.onCreate must have run for
        // getInstance to be set.
        text.setText(getString(R.string.app) + "\nVersion " + Application.getInstance().getVersion());
        setContentView(text);
    }
}
