/*
 * Loads about.html as text through ThisApplication and renders it in the activity_about WebView;
 * with a null base URL the page is not tied to the asset folder, and JavaScript stays at the
 * WebView default.
 */
package me.lanlalin.ppme.ui;

import android.os.Bundle;
import android.webkit.WebView;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.util.ViewFinder;

public final class ActivityWebClient extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    String text = ThisApplication.loadAssetText("about.html");
    WebView wv = ViewFinder.findViewInActivity(this, R.id.content);
    wv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
  }
}
