/*
 * Runnable posted by ActivityMain that calls its checkAppUpdate after the start delay.
 */
package me.lanlalin.ppme.ui;

class MainStartTask implements Runnable {
  final ActivityMain activity;

  MainStartTask(ActivityMain act) {
    activity = act;
  }

  @Override
  public void run() {
    activity.checkAppUpdate();
  }
}
