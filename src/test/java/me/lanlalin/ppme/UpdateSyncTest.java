/*
 * Tests the update check, the APK download and install, the installation of data files, and the
 * upload of cards, places and user actions, all against a StandInServer. Each test gets a fresh
 * dispatcher and a new server with both server settings pointing at it, and every dispatched
 * message is recorded as "host/event". The app does its work on background threads and reports
 * back through the main looper. `await` therefore keeps idling that looper until a condition
 * returns non-null, and fails after ten seconds. Tests that launch without wanting the automatic
 * three-day check call `markUpdateChecked` first.
 */
package me.lanlalin.ppme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.lanlalin.ppme.db.CardInfo;
import me.lanlalin.ppme.db.CardInfoDb;
import me.lanlalin.ppme.db.PosInfo;
import me.lanlalin.ppme.db.PosInfoDBFile;
import me.lanlalin.ppme.db.PosInfoDb;
import me.lanlalin.ppme.db.PosInfoRepository;
import me.lanlalin.ppme.db.UpdateInfo;
import me.lanlalin.ppme.db.UserAction;
import me.lanlalin.ppme.db.UserActionDatabase;
import me.lanlalin.ppme.nfc.reader.CardReader;
import me.lanlalin.ppme.task.TaskFactory;
import me.lanlalin.ppme.ui.ActivityMain;
import me.lanlalin.ppme.ui.ActivityWellcome;
import me.lanlalin.ppme.util.BinaryCodec;
import stubs.StandInCard;
import stubs.StandInServer;

/** Update check, download and install, and the sync of uploads, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSyncTest {
  /**
   * Holds files the server offers; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Entries such as "101/1022", in the order the messages arrive.
   */
  private final List<String> events = new ArrayList<>();
  private StandInServer server;

  @Before
  public void setUp() throws Exception {
    Phone.newProcess();
    server = StandInServer.start();
    ThisApplication.putSetting("update_server", server.url());
    ThisApplication.putSetting("sync_server", server.url());
    // Registered after the reset, so it hears the same dispatcher that Phones launched in this
    // test listen to.
    MessageDispatcher.getInstance().register((host, event, info, data) -> events.add(host + "/" + event));
  }

  @After
  public void tearDown() {
    // `ShadowDialog` keeps shown dialogs, and `checkUpdate` reads the latest one, so this test's
    // dialogs are dismissed here.
    for (Dialog d : ShadowDialog.getShownDialogs())
      d.dismiss();
    // Resetting again drops the listener that holds this test's `events` list.
    Phone.newProcess();
    server.close();
  }

  @Test
  public void menuCheckUpdateShowsNewerApkAndSubmitInstallsIt() throws Exception {
    server.offerApk(file("ppme-2.apk", "apk v2"), 2, "2.0", "Reads more cards");
    // Marking the check as done stops launch from running its own check, so only the menu check
    // below reaches the server.
    UpdateInfo.markUpdateChecked();
    if (app.getApplicationInfo().targetSdkVersion >= 24) // as Android does
      StrictMode.enableDeathOnFileUriExposure();
    Activity main = Phone.launch(new Intent(app, ActivityMain.class)).front();

    Dialog dialog = checkUpdate(main);
    assertEquals("New version 2.0 (installed: " + ThisApplication.getVersionName() + ")",
        text(dialog, R.id.labVersion));
    assertEquals("Changes:\nReads more cards", text(dialog, R.id.labDetail));

    dialog.findViewById(R.id.btnSubmit).performClick();
    // Waits for the install intent; its recorded start comes after the download has finished.
    Intent install = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    assertFalse(dialog.isShowing());
    // 101/1022 was dispatched during the download or install.
    assertTrue(events.contains("101/1022"));
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    File apk = new File(install.getData().getPath());
    // The install intent points at the stored APK, whose bytes match the offered file exactly.
    assertEquals(Uri.fromFile(ThisApplication.getUpdateApk()), install.getData());
    assertEquals("apk v2", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

    // installed: the next start offers it no more
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
    Robolectric.buildActivity(ActivityWellcome.class).setup().windowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    assertFalse(apk.exists());
  }

  @Test
  public void menuCheckUpdateCancelNothingNewerAndServerDown() throws Exception {
    File apk = file("ppme-2.apk", "apk v2");
    server.offerApk(apk, 2, "2.0", "note");
    UpdateInfo.markUpdateChecked();
    Activity main = Phone.launch(new Intent(app, ActivityMain.class)).front();

    Dialog dialog = checkUpdate(main);
    // Cancelling must neither request the APK nor record a downloaded one.
    dialog.findViewById(R.id.btnCancel).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(dialog.isShowing());
    assertFalse(server.requests().contains("/files/ppme-2.apk"));
    assertNull(ThisApplication.getUpdateApk());

    // Offering version code 1 with the installed version name counts as nothing newer.
    server.offerApk(apk, 1, ThisApplication.getVersionName(), "same");
    shadowOf(main).clickMenuItem(R.id.action_checkupdate);
    // The ternary turns false into null, so `await` keeps polling until the toast has been shown.
    await(() -> ShadowToast.showedToast(main.getString(R.string.hint_noupdate)) ? true : null);

    // With the server closed, the check fails: the progress dialog closes, no further dialog or
    // toast appears, and the screen stays open.
    server.close();
    int toasts = ShadowToast.shownToastCount();
    shadowOf(main).clickMenuItem(R.id.action_checkupdate);
    Dialog progress = ShadowDialog.getLatestDialog();
    await(() -> progress.isShowing() ? null : true);
    assertEquals(progress, ShadowDialog.getLatestDialog());
    assertEquals(toasts, ShadowToast.shownToastCount());
    assertFalse(main.isFinishing());
  }

  @Test
  public void splashAndMainInstallApkDownloadedBefore() throws Exception {
    File apk = new File(ThisApplication.getUpdateDir(), "update.apk");
    // A one-byte APK and a stored version of 2 make up an update that was downloaded in an earlier
    // run.
    Files.write(apk.toPath(), new byte[] {1});
    ThisApplication.putPrefInt("update_apk_version", 2);
    for (Class<? extends Activity> screen : List.of(ActivityWellcome.class, ActivityMain.class)) {
      ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
      c.windowFocusChanged(true);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
      // `peek` leaves the queue as it is. Nothing is started at 900 ms after focus, but the
      // install is started by 1100 ms, so the delay lies between the two.
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      assertEquals(Uri.fromFile(apk), install.getData());
      // Each screen is destroyed before the next one is built, so its delayed work cannot add a
      // second install.
      c.pause().stop().destroy();
    }
  }

  @Test
  public void ownCheckEveryThreeDaysReportsAsHost101AndInstallsNewDataFile() throws Exception {
    server.offerData(file("stations.db", "new"), 2);

    // Without `markUpdateChecked` the first launch checks on its own. That check reports 101/1021,
    // replaces stations.db and makes exactly one /m/update request.
    Phone.launch();
    await(() -> ShadowToast.showedToast(app.getString(R.string.evt_update_dataok)) ? true : null);
    assertTrue(events.contains("101/1021"));
    assertEquals("new", read(new File(ThisApplication.getDatabaseDir(), "stations.db")));
    assertEquals(1, updateChecks());

    Phone.launch();
    assertEquals(1, updateChecks());
    // Three days are 259,200,000 ms; setting the last check one second further back than that
    // makes the third launch check again.
    ThisApplication.putPrefLong("app_last_check_update", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 1000);
    Phone.launch();
    // The check runs in the background, so the count is awaited rather than asserted right away.
    await(() -> updateChecks() == 2 ? true : null);
  }

  @Test
  public void renamedCardEditedPlaceAndUserActionsReachServerAndAreMarked() throws Exception {
    CardInfo card = card();
    // a full read's dump, longer encoded than a request line may be
    String dump = CardReader.readCard(StandInCard.load(Paths.get("stubs/cards/unknown-dual.txt")).toTag(), null)
        .getSummary();
    // Keeps the summary above 8192 encoded characters, so the upload below proves that a summary
    // this long still arrives.
    assertTrue(BinaryCodec.encode(dump.getBytes(StandardCharsets.UTF_8)).length() > 8192);
    card.setSummary(dump);
    CardInfoDb.save(app, card);
    PosInfo pos = new PosInfo("0123456789AB");
    pos.setUserPosName("Corner shop");
    PosInfoRepository.save(app, pos);
    UserActionDatabase.insert(app, new UserAction("Transit", "action_rename", null));
    UpdateInfo.markUpdateChecked();

    Phone.launch();
    // Each `loadPending` and `loadAll` returns null once nothing is left, which marks the end of
    // the sync.
    await(() -> CardInfoDb.loadPending(app) == null && PosInfoDb.loadPending(app) == null
        && UserActionDatabase.loadAll(app) == null ? true : null);
    String uploads = String.join("\n", server.uploads());
    assertTrue(uploads, uploads.matches(
        "(?s).*card: [^\n]*04A1B2C3,A0000006,Transit,My card,.*CMD=\"00B2010C00\" =\"AABB9000\".*</CARD>,1.0,.*"));
    assertTrue(uploads, uploads.matches("(?s).*pos: [^\n]*0123456789AB[^\n]*Corner shop.*"));
    assertTrue(uploads, uploads.matches("(?s).*log: [^\n]*action_rename Transit.*"));
    // A `sync_count` of -1 marks a row as sent.
    assertEquals(-1, syncCount());
  }

  @Test
  public void failedUploadIsCountedSentAgainAndGivenUpAfterFour() throws Exception {
    CardInfoDb.save(app, card());
    server.accept = false;
    // A failed upload raises `sync_count` and keeps the card pending. The next successful one sets
    // the count to -1 and clears it, leaving 2 card uploads in total.
    sync();
    assertEquals(1, syncCount());
    assertNotNull(CardInfoDb.loadPending(app));
    server.accept = true;
    sync();
    assertEquals(2, count("card: "));
    assertEquals(-1, syncCount());
    assertNull(CardInfoDb.loadPending(app));

    CardInfoDb.save(app, card());
    server.accept = false;
    // After four failed rounds the card is no longer pending and is given up. The next round sends
    // nothing, so the total stays at 2 + 4 = 6.
    for (int i = 1; i <= 4; i++) {
      sync();
      assertEquals(i, syncCount());
    }
    assertNull(CardInfoDb.loadPending(app));
    sync();
    assertEquals(6, count("card: "));
  }

  @Test
  public void versionComparisonAndThreeDayRule() throws Exception {
    String ai = ",\"ai\":{\"a\":\"x\"}";
    // An app update needs both an "ai" object and a `vca` greater than the installed version: 2
    // counts as newer, 1 and 0 do not.
    assertTrue(new UpdateInfo(new JSONObject("{\"vca\":2" + ai + "}")).hasAppUpdate());
    assertFalse(new UpdateInfo(new JSONObject("{\"vca\":1" + ai + "}")).hasAppUpdate());
    assertFalse(new UpdateInfo(new JSONObject("{\"vca\":0" + ai + "}")).hasAppUpdate());
    assertFalse(new UpdateInfo(new JSONObject("{\"vca\":2}")).hasAppUpdate());
    UpdateInfo data = new UpdateInfo(new JSONObject("{\"di\":[{\"n\":\"a.db\",\"v\":3,\"a\":\"x\"}]}"));
    assertTrue(data.hasDataUpdate());
    assertEquals("a.db", data.parseDataFiles()[0].name);
    // Without "ai", `parseAppInfo` returns null; a non-object entry in "di" makes `parseDataFiles`
    // return null.
    assertNull(data.parseAppInfo());
    assertNull(new UpdateInfo(new JSONObject("{\"di\":[1]}")).parseDataFiles());

    long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
    assertTrue(UpdateInfo.shouldCheckUpdate());
    UpdateInfo.markUpdateChecked();
    assertFalse(UpdateInfo.shouldCheckUpdate());
    // One minute short of three days is not due. Exactly three days is due, and so is a last check
    // in the future.
    ThisApplication.putPrefLong("app_last_check_update", now - 3 * day + 60000);
    assertFalse(UpdateInfo.shouldCheckUpdate());
    ThisApplication.putPrefLong("app_last_check_update", now - 3 * day);
    assertTrue(UpdateInfo.shouldCheckUpdate());
    ThisApplication.putPrefLong("app_last_check_update", now + day);
    assertTrue(UpdateInfo.shouldCheckUpdate());
  }

  @Test
  public void dataFileInstallsBesideExistingOnly() throws Exception {
    File dir = ThisApplication.getDatabaseDir();
    // The first install of a name writes it in the database directory and returns false.
    assertFalse(new PosInfoDBFile("fresh.db", 1).installFrom(file("d1", "x")));
    assertEquals("x", read(new File(dir, "fresh.db")));
    File part = file("d2", "y");
    // A second version is written beside the existing file as "fresh.db.1" and returns true. The
    // original stays as it was and the source file is moved away.
    assertTrue(new PosInfoDBFile("fresh.db", 2).installFrom(part));
    assertEquals("x", read(new File(dir, "fresh.db")));
    assertEquals("y", read(new File(dir, "fresh.db.1")));
    assertFalse(part.exists());
    // A name that climbs out of the directory, and a source file that does not exist, both return
    // false without writing anything.
    assertFalse(new PosInfoDBFile("../out.db", 1).installFrom(file("d3", "z")));
    assertFalse(new File(dir.getParentFile(), "out.db").exists());
    assertFalse(new PosInfoDBFile("none.db", 1).installFrom(new File(dir, "missing")));
  }

  private static CardInfo card() {
    CardInfo card = new CardInfo("04A1B2C3");
    card.setAppId("A0000006");
    card.setDefaultName("Transit");
    card.setCardLabel("My card");
    card.setSummary("balance 12.00");
    return card;
  }

  /** One sync round; the user actions go last, so the round is over when they are gone. */
  private void sync() throws Exception {
    // User actions are uploaded last, so this marker's disappearance shows that the whole round,
    // failed or not, is over.
    UserActionDatabase.insert(app, new UserAction("", "sync", null));
    TaskFactory.startSync(app);
    await(() -> UserActionDatabase.loadAll(app) == null ? true : null);
  }

  private long syncCount() {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("cardinfo.db").getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
    try {
      // `longForQuery` returns the value from the first row of the result.
      return DatabaseUtils.longForQuery(db, "SELECT sync_count FROM t_cardinfo", null);
    } finally {
      db.close();
    }
  }

  private int count(String prefix) {
    return (int) server.uploads().stream().filter(u -> u.startsWith(prefix)).count();
  }

  private int updateChecks() {
    // Counts only requests whose path is exactly /m/update.
    return (int) server.requests().stream().filter("/m/update"::equals).count();
  }

  private Dialog checkUpdate(Activity main) throws Exception {
    shadowOf(main).clickMenuItem(R.id.action_checkupdate);
    return await(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      // Waits for the dialog that has `labVersion`, skipping any progress dialog that is shown
      // first.
      return d != null && d.isShowing() && d.findViewById(R.id.labVersion) != null ? d : null;
    });
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private File file(String name, String content) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /** Runs the main thread until the answer is not null, for at most ten seconds. */
  private static <T> T await(Callable<T> answer) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      // `idle` runs only the tasks already due and never advances the clock, so tests that need
      // timed work call `idleFor` themselves.
      shadowOf(Looper.getMainLooper()).idle();
      T t = answer.call();
      if (t != null)
        return t;
      Thread.sleep(20);
    }
    // Fails the test if the answer stays null for ten real seconds.
    throw new AssertionError("timed out");
  }
}
