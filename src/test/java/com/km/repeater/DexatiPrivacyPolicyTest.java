/*
 * Opens the privacy policy screen and checks that its text is rendered from markup into styled
 * text with no raw tags left. It also checks that the text holds exactly one URLSpan and that the
 * view uses a LinkMovementMethod, so that link is tappable. Clicking the span must start a VIEW
 * intent for the link's address.
 */
package com.km.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexatiPrivacyPolicyTest {

    @Test
    public void policyShowsFormattedTextWithWorkingLink() {
        DexatiPrivacyPolicy activity = Robolectric.buildActivity(DexatiPrivacyPolicy.class).setup().get();
        TextView text = activity.findViewById(R.id.txt_privacy);
        String shown = text.getText().toString();
        assertTrue(shown.startsWith("Privacy policy"));
        assertFalse(shown.contains("<"));
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

        Spanned spanned = (Spanned) text.getText();
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals(1, links.length);
        // Calling onClick on the span starts the same intent that a tap on the link would.
        links[0].onClick(text);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://policies.google.com/technologies/ads", view.getDataString());
    }
}
