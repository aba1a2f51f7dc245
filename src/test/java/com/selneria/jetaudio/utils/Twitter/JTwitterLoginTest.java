package com.selneria.jetaudio.utils.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import unnamed.TwitterHelper;

@RunWith(RobolectricTestRunner.class)
public class JTwitterLoginTest {

    @Test
    public void signsInWithThePinOfTheAuthorizePageAndKeepsTheToken() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        Fragment fragment = new Fragment();
        settings.getFragmentManager().beginTransaction().add(fragment, "misc").commitNow();

        TwitterHelper.startLogin(fragment, settings);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1090, started.requestCode);
        JTwitterLogin login = Robolectric.buildActivity(JTwitterLogin.class, started.intent).setup().get();

        // The WebView runs no script here: hand the page's oauth_pin element to the bridge as the script would.
        String url = shadowOf((WebView) login.findViewById(R.id.webView)).getLastLoadedUrl();
        String page = new String(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT), StandardCharsets.UTF_8);
        String pinHtml = page.substring(page.indexOf("<code>"), page.indexOf("</div>"));
        login.new PinCodeBridge().getPinCode(pinHtml);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String pin = shadowOf(login).getResultIntent().getStringExtra("pin_code");
        assertEquals(7, pin.length());

        TwitterHelper.completeLogin(fragment, settings, pin);
        SharedPreferences prefs = MediaActions.getPreferences(settings);
        assertTrue(prefs.getString("twitter_access_token", "").length() > 20);
    }
}
