/*
 * Shows the bundled about.html asset in the activity_about WebView, with JavaScript enabled and
 * scrollbars drawn inside the content area.
 */
package me.lanlalin.ppme.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.util.ViewFinder;

public final class ActivityAbout extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    // R.id.content in activity_about must be a WebView, or this line throws ClassCastException.
    WebView wv = ViewFinder.findViewInActivity(this, R.id.content);
    wv.loadUrl("file:///android_asset/about.html");
    wv.getSettings().setJavaScriptEnabled(true);
    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
  }
}
