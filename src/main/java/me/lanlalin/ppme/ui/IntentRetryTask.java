/*
 * Runnable that feeds the welcome screen's current launch intent back through its onNewIntent.
 */
package me.lanlalin.ppme.ui;

class IntentRetryTask implements Runnable {
  final ActivityWellcome activity;

  IntentRetryTask(ActivityWellcome act) {
    activity = act;
  }

  @Override
  public void run()  {
    activity.onNewIntent(activity.getIntent());
  }
}
