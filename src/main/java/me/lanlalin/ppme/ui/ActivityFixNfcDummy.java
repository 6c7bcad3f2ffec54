/*
 * Sets no layout and calls finish() straight after super.onCreate, so nothing is drawn and no
 * result is set.
 */
package me.lanlalin.ppme.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by FixNfcBroadcastReceiver when the NFC adapter changes state. It finishes at once, so
 * the activity below it pauses and resumes and enables its NFC foreground dispatch again.
 */
public final class ActivityFixNfcDummy extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
