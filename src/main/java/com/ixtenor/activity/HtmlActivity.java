/*
 * Picks an HTML page from the assets by the int "value" extra, sets the matching title and loads
 * the page into a WebView that fills the screen.
 */
package com.ixtenor.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the info page that the "value" extra names, from the assets. */
public class HtmlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page;
        switch (getIntent().getIntExtra("value", 0)) {
            case 1001:
                page = "privacy";
                setTitle("Privacy policy");
                break;
            case 1002:
                page = "disclaimer";
                setTitle("Disclaimer");
                break;
            case 1003:
                page = "terms";
                setTitle("Terms");
                break;
            // A missing or unknown value, such as the default 0 or 1005, shows the FAQ.
            default:
                page = "faq";
                setTitle("FAQ");
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/" + page + ".html");
    }
}
