/*
 * Shows a full-screen page with no title bar that loads the URL from the license intent extra into
 * a WebView with JavaScript enabled. onClickClose just finishes the activity.
 */
package com.km.repeater;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class PhotoLicenseActivity extends Activity {

    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo_license);

        webView = findViewById(R.id.webview_license);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        String licenceUrl = getIntent().getStringExtra("license");

        // Without a license extra, nothing is loaded and the WebView stays blank.
        if(licenceUrl != null) {
            webView.loadUrl(licenceUrl);
        }

    }

    public void onClickClose(View v) {
        finish();
    }

}
