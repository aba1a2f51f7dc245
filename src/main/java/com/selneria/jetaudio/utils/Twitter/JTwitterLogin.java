/*
 * Shows the web authorization page passed in the "auth_url" extra and hands back the PIN found on
 * it. After each page finishes loading, the WebView's client runs a script that passes the
 * innerHTML of the element with id oauth_pin to PinCodeBridge. The bridge cuts out the text
 * between code tags, stores it as "pin_code", sets the result and finishes. An empty URL cancels
 * at once.
 */
package com.selneria.jetaudio.utils.Twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

public class JTwitterLogin extends Activity {

  /**
   * The launching intent, reused as the result intent, so the caller gets its own extras back with
   * "pin_code" added.
   */
  public Intent mResultIntent;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mResultIntent = getIntent();

    final String authUrl = mResultIntent.getStringExtra("auth_url");
    if (TextUtils.isEmpty(authUrl)) {
      setResult(Activity.RESULT_CANCELED, mResultIntent);
      finish();
      return;
    }


    setContentView(R.layout.twitter_login);
    MediaActions.setActivityAlive(this, true);

    if (!TextUtils.isEmpty(authUrl)) {
      WebView webView = (WebView) findViewById(R.id.webView);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.addJavascriptInterface(new PinCodeBridge(), "PINCODE");
      webView.setWebViewClient(new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // Runs after every finished page, so the activity closes on the first page whose
          // oauth_pin element can be read.
          view.loadUrl("javascript:window.PINCODE.getPinCode(document.getElementById('oauth_pin').innerHTML);");
        }
      });
      webView.loadUrl(authUrl);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MediaActions.setActivityAlive(this, false);
  }

  /**
   * Splits on regexes: for "<p><code>1234</code></p>" the first split gives ["<p>",
   * "1234</code></p>"] and the second gives "1234". It returns null when the start pattern is
   * absent or any exception occurs.
   */
  public final String extractBetween(String str, String startRegex, String endRegex) {
    String result = null;
    try {
      String[] strs1 = str.split(startRegex);
      if (strs1 != null && strs1.length > 1) {
        String[] strs2 = strs1[1].split(endRegex);
        if (strs2 != null && strs2.length > 0) {
          result = strs2[0];
        }
      }
    } catch(Exception e) {

    }

    return result;
  }

  public class PinCodeBridge {

    /**
     * Get pin code from web page
     * @param codeHtml
     */
    @JavascriptInterface
    public void getPinCode(String codeHtml) {
      String pinCode = null;
      if (!TextUtils.isEmpty(codeHtml)) {
        pinCode = extractBetween(codeHtml, "<code>", "</code>");
        // For HTML without a code tag, the stored value is null.
        mResultIntent.putExtra("pin_code", pinCode);
      }

      // Only a non-empty PIN gives RESULT_OK; anything else gives RESULT_CANCELED.
      if (!TextUtils.isEmpty(pinCode)) {
        setResult(Activity.RESULT_OK, mResultIntent);
      } else {
        setResult(Activity.RESULT_CANCELED, mResultIntent);
      }

      finish();
    }
  }
}
