/*
 * Drives the app under Robolectric the way the Android system would. `launch` builds a Phone,
 * makes the requested activity the front one and then settles. The constructor registers a
 * listener on the current MessageDispatcher that keeps `reads`, a count of card reads that are
 * still outstanding. `settle` repeats rounds until `reads` is zero and 300 ms pass with no work.
 * Each round starts any services that were asked for, idles the main looper, and shows at most one
 * newly started activity. `tap` hands a card's intent to the front activity and then settles
 * again, so callers always see the screen that results.
 */
package me.lanlalin.ppme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInCard;

/**
 * Plays Android's part for the tests and StartApp: starts the activities and services that the
 * app asks for, gives the front activity focus, and delivers tapped cards to it.
 */
final class Phone {
  /**
   * Keyed by service class, so each service is created once and every later start reaches the same
   * instance through its controller.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Null until the first `show`; `front()` and `tap` both act on whichever activity was shown
   * last.
   */
  private ActivityController<? extends Activity> front;
  /** Card reads asked of MainService (host 100, event 1001) that have not come back yet. */
  private int reads;

  private Phone() {
    // Registers on whatever dispatcher instance is current, so a Phone made after `newProcess`
    // listens only to the fresh one.
    MessageDispatcher.getInstance().register((host, event, info, data) -> {
      if (host == 100 && event == 1001 && !BitFlags.isBit30Set(info)) {
        // An ask (bit 31 clear) raises `reads` from 0 to 1 and its answer (bit 31 set) brings it
        // back to 0. Messages with bit 30 set are not counted at all. An answer that never comes
        // keeps `settle` running until its ten-second limit.
        reads += BitFlags.isBit31Set(info) ? -1 : 1;
      }
    });
  }

  /**
   * A new process for the app: MessageDispatcher is a static singleton that outlives a test, so
   * the services and screens of earlier tests would still answer the next tag.
   */
  static void newProcess() {
    // Set by reflection, so listeners held by the old instance are dropped together with it.
    ReflectionHelpers.setStaticField(MessageDispatcher.class, "instance", null);
  }

  /** Starts the app from its launcher activity, as the home screen does. */
  static Phone launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // `getLaunchIntentForPackage` resolves the MAIN/LAUNCHER activity declared in the manifest.
    return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  static Phone launch(Intent intent) throws Exception {
    Phone phone = new Phone();
    phone.show(intent);
    // Settles before returning, so services, delayed work and any follow-on screen started by the
    // launched activity have run before the caller looks at `front()`.
    phone.settle();
    return phone;
  }

  Activity front() {
    // After a settle this may be a different activity from the one that was launched.
    return front.get();
  }

  /** Holds the card to the phone: the tag goes to the front activity's onNewIntent. */
  void tap(StandInCard card) throws Exception {
    // `newIntent` calls `onNewIntent` on the existing instance without recreating it.
    front.newIntent(card.toIntent());
    settle();
  }

  /**
   * Runs the main thread, the app's services and its activity starts until every card read that
   * was asked has come back and nothing new happens for a while, for at most ten seconds.
   */
  void settle() throws Exception {
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    // `quietSince` is reset whenever work is seen. For example, a service started at t=0 with
    // nothing after it ends the loop about 300 ms later. The ten-second limit ends the loop
    // without an error, even if reads are still pending.
    long quietSince = System.currentTimeMillis();
    long end = quietSince + 10000;
    while ((reads > 0 || System.currentTimeMillis() - quietSince < 300)
        && System.currentTimeMillis() < end) {
      boolean busy = false;
      Intent service;
      // services first, as Android creates them before the activity's delayed work runs
      while ((service = shadowApp.getNextStartedService()) != null) {
        startService(service);
        busy = true;
      }
      // Each round advances the looper's clock by 100 ms while real time only sleeps 20 ms, so
      // postDelayed work falls due much faster than in real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // Only one activity is taken per round; any others are picked up in the following rounds.
      Intent activity = shadowApp.getNextStartedActivity();
      if (activity != null) {
        show(activity);
        busy = true;
      }
      // A looper that is not idle still has tasks queued, which counts as activity just like a
      // start does.
      if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
        quietSince = System.currentTimeMillis();
      }
      // The real-time sleep lets background threads, such as network calls, make progress between
      // rounds.
      Thread.sleep(20);
    }
  }

  private void show(Intent intent) throws Exception {
    // The intent must name a component; an intent without a resolved component fails here on
    // `getComponent()`.
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    if (front != null) {
      // a finishing activity (the splash) goes too, as on Android: it stops taking events
      front.pause().stop();
      if (front.get().isFinishing()) {
        front.destroy();
      }
    }
    // `setup` runs the activity through create, start, postCreate, resume and visible.
    front = Robolectric.buildActivity(type, intent).setup();
    // Focus is given explicitly: the splash's back-key timing counts from window focus.
    front.windowFocusChanged(true);
  }

  @SuppressWarnings("unchecked")
  private void startService(Intent intent) throws Exception {
    Class<? extends Service> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    ServiceController<? extends Service> controller = services.get(type);
    if (controller == null) {
      controller = Robolectric.buildService(type, intent).create();
      services.put(type, controller);
    }
    // The start id passed is the number of distinct services created so far, not a per-service
    // counter.
    controller.withIntent(intent).startCommand(0, services.size());
  }
}
