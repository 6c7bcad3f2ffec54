/*
 * Runnable that calls checkAppUpdate on the welcome screen, posted after one second.
 */
package me.lanlalin.ppme.ui;

class AppUpdateTask implements Runnable {
  final ActivityWellcome activity;

  AppUpdateTask(ActivityWellcome act) {
    activity = act;
  }

  @Override
  public void run() {
    activity.checkAppUpdate();
  }
}
