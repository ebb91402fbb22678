/*
 * Shows the privacy_html string resource as formatted text with tappable links, and shows an ad on
 * leaving when one is ready. On API 24 and later, the HTML first goes through replaceMiddots and
 * is then parsed in legacy mode. On older versions, the raw string is parsed with the one-argument
 * fromHtml.
 */
package com.km.repeater;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.adlib.ads.AdManager;

public class DexatiPrivacyPolicy extends AppCompatActivity {

    private TextView privacyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dexati_policy);

        Toolbar toolbar = findViewById(R.id.actionbar);

        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        privacyText = findViewById(R.id.txt_privacy);

        String privacyContent = getString(R.string.privacy_html);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Spanned htmlMessage = Html.fromHtml(replaceMiddots(privacyContent), Html.FROM_HTML_MODE_LEGACY);
            privacyText.setText(htmlMessage);
        } else {


            Spanned htmlMessage = Html.fromHtml(privacyContent);
            privacyText.setText(htmlMessage);
        }
        // Without LinkMovementMethod, the link spans made by fromHtml would be drawn but would not
        // respond to taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Returns an empty string for null input. Otherwise each "&middot;" entity becomes one space,
     * so "a&middot;b" gives "a b".
     */
    public static String replaceMiddots(final String html) {
        if (html == null) {
            return "";
        }
        return html.replace("&middot;", " ");
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() ==  android.R.id.home) {
            // The toolbar home button takes the same path as the back key, so the ad check runs
            // there too.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }
}
