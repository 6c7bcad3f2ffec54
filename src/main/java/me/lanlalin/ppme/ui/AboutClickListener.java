/*
 * Forwards any click to the welcome screen's openAbout, which launches ActivityAbout.
 */
package me.lanlalin.ppme.ui;

import android.view.View;

class AboutClickListener implements View.OnClickListener {
  final ActivityWellcome activity;

  AboutClickListener(ActivityWellcome act) {
    activity = act;
  }

  @Override
  public void onClick(View v) {
    activity.openAbout();
  }
}
