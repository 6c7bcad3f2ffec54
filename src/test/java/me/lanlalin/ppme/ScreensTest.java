/*
 * Robolectric tests of screens that take no card reads: the splash's animation and back-key
 * timing, the business menu, the about pages, foreground NFC dispatch on the business screen, and
 * the broadcast that opens ActivityFixNfcDummy. `@Before` resets the dispatcher, so listeners from
 * earlier tests never hear this test's messages. Tests that need follow-on services and screens to
 * run go through Phone. The others build a single activity with `Robolectric.buildActivity`, so
 * nothing else starts. `idle` advances the paused main looper's clock to release timed work.
 */
package me.lanlalin.ppme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

import me.lanlalin.ppme.anim.BounceDrawable;
import me.lanlalin.ppme.anim.CrossFadeDrawable;
import me.lanlalin.ppme.ui.AboutUsActivity;
import me.lanlalin.ppme.ui.ActivityAbout;
import me.lanlalin.ppme.ui.ActivityBusiness;
import me.lanlalin.ppme.ui.ActivityFixNfcDummy;
import me.lanlalin.ppme.ui.ActivityWebClient;
import stubs.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  @Before
  public void newProcess() {
    Phone.newProcess();
  }

  private static void idle(long millis) {
    // `idleFor` advances the fake clock and runs everything that falls due; `idle(0)` runs only
    // what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void splashAnimatesItsArtAndItsVersionLabelOpensAbout() throws Exception {
    // Phone settles after launching, yet the front is still the splash, which the rest of the test
    // relies on.
    Activity splash = Phone.launch().front();

    LayerDrawable art = (LayerDrawable) ((ImageView) splash.findViewById(R.id.covera)).getDrawable();
    CrossFadeDrawable fade = (CrossFadeDrawable) art.getDrawable(0);
    assertTrue(art.getDrawable(1) instanceof BounceDrawable);
    // Half a cycle (4 s) later the cross-fade shows the other picture as much as it showed the first.
    Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
    fade.draw(canvas);
    int before = fade.getDrawable(0).getAlpha();
    // The two layers' alphas always add up to 255.
    assertEquals(255 - before, fade.getDrawable(1).getAlpha());
    idle(4000);
    fade.draw(canvas);
    // For example, if the first layer had alpha 200 at the first draw, it has 55 (±1) after 4 s.
    assertEquals(255 - before, fade.getDrawable(0).getAlpha(), 1);

    splash.findViewById(R.id.label_app_version).performClick();
    // The shadow only records the intent, so ActivityAbout is never actually created here.
    Intent about = shadowOf(splash).getNextStartedActivity();
    assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());
  }

  @Test
  public void backKeyIsIgnoredUntil800MsAfterFocus() throws Exception {
    Activity splash = Phone.launch().front();

    // While the window has no focus, back is ignored no matter how much time passes.
    splash.onWindowFocusChanged(false);
    splash.onBackPressed();
    assertFalse(splash.isFinishing());
    splash.onWindowFocusChanged(true);
    // Regaining focus restarts the 800 ms window: back is still ignored at 799 ms and finishes the
    // activity at exactly 800 ms.
    idle(799);
    splash.onBackPressed();
    assertFalse(splash.isFinishing());
    idle(1);
    splash.onBackPressed();
    assertTrue(splash.isFinishing());
  }

  @Test
  public void menuSharesSubjectAndAddressAndOpensAbout() {
    // Built directly rather than through Phone, so no services or follow-on screens start.
    ActivityBusiness business = Robolectric.buildActivity(ActivityBusiness.class).setup().get();
    ShadowActivity screen = shadowOf(business);
    RoboMenu menu = new RoboMenu(business);
    assertTrue(business.onCreateOptionsMenu(menu));
    assertEquals(3, menu.size());

    // `clickMenuItem` returns true only if the activity handled the item; the resulting intent is
    // then read from the shadow.
    assertTrue(screen.clickMenuItem(R.id.action_share));
    Intent send = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals(business.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("http://www.cardreader.example", send.getStringExtra(Intent.EXTRA_TEXT));

    assertTrue(screen.clickMenuItem(R.id.action_about));
    assertEquals(ActivityAbout.class.getName(),
        screen.getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aboutScreensShowAboutPage() {
    String page = ThisApplication.loadAssetText("about.html");
    // Checking for the closing tag shows the whole asset was read, not just a part of it.
    assertTrue(page.contains("</html>"));

    Activity about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
    WebView view = about.findViewById(R.id.content);
    // ActivityAbout loads the asset by URL, while ActivityWebClient below passes the same text in
    // through `loadDataWithBaseURL`.
    assertEquals("file:///android_asset/about.html", shadowOf(view).getLastLoadedUrl());
    assertTrue(view.getSettings().getJavaScriptEnabled());

    Activity client = Robolectric.buildActivity(ActivityWebClient.class).setup().get();
    ShadowWebView.LoadDataWithBaseURL data =
        shadowOf((WebView) client.findViewById(R.id.content)).getLastLoadDataWithBaseURL();
    assertEquals(page, data.data);
    assertEquals("text/html", data.mimeType);

    Activity us = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
    int flags = us.getWindow().getAttributes().flags;
    // With both flags set, touches outside the window go to the windows behind it and are also
    // reported to this screen as outside touches.
    assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0);
  }

  @Test
  public void businessScreenTakesTagsButReadsNone() throws Exception {
    // Both the hardware flag and the system feature are set so that `getDefaultAdapter` returns an
    // adapter and the screen can enable foreground dispatch.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    Phone phone = Phone.launch(new Intent(app, ActivityBusiness.class));
    Activity business = phone.front();
    // While resumed, tags come to this screen (not to the launcher) through foreground dispatch.
    assertEquals(business, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());

    // The card text has a uid line followed by one line per technology with its parameters.
    StandInCard card = StandInCard.parse("uid 04A1B2C3\ntech NfcA sak=20 atqa=0400\ntech IsoDep");
    phone.tap(card);
    // The tag reaches the screen through `onNewIntent`. The screen stays in front and sends no
    // command to the card, as the empty `received` list shows.
    assertEquals(business, phone.front());
    assertTrue(card.received.isEmpty());
  }

  @Test
  public void adapterStateBroadcastStartsFixNfcDummyThatFinishesAtOnce() {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
    // `idle(0)` delivers the broadcast to its receiver on the main looper.
    idle(0);

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(ActivityFixNfcDummy.class.getName(), started.getComponent().getClassName());
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver, not from
    // an activity.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertTrue(Robolectric.buildActivity(ActivityFixNfcDummy.class, started).setup().get().isFinishing());
    // Exactly one start is recorded: the dummy finishes in `onCreate` and starts nothing of its
    // own.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
