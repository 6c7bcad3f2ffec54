package me.lanlalin.ppme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.TransInfo;
import me.lanlalin.ppme.nfc.reader.CardReader;
import me.lanlalin.ppme.ui.ActivityMain;
import me.lanlalin.ppme.ui.ActivityWellcome;
import me.lanlalin.ppme.ui.CardFragment;
import me.lanlalin.ppme.ui.EmptyCardFragment;
import stubs.StandInCard;

/** ISO-DEP city cards, from a tap to the card page, and the regional parsers' rules. */
@RunWith(RobolectricTestRunner.class)
public class IsoDepCardTest {
  /**
   * Script lines answering the MF and DF 1001 selections with 9000, appended to hand-written cards
   * so the Haikou path can select its files.
   */
  private static final String PURSE = "00A40000023F0000 9000\n00A4000002100100 9000\n";
  /**
   * Default zone saved before setUp changes it, so tearDown can restore it and later tests in the
   * same JVM do not run in Singapore time.
   */
  private TimeZone zone;

  @Before
  public void setUp() {
    Phone.newProcess();
    zone = TimeZone.getDefault();
    // CEPAS times are in Singapore time, and the page shows local time
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
  }

  @After
  public void tearDown() {
    // JUnit runs @After even when an assertion failed, so the zone is restored either way.
    TimeZone.setDefault(zone);
  }

  @Test
  public void tagThatLaunchedTheAppOpensMainWithTheCard() throws Exception {
    // The intent carries the card's tag and names the splash activity, as when a tag starts the
    // app; Phone.launch must end on ActivityMain with that card.
    Intent launch = file("wuhantong").toIntent().setClassName(
        "me.lanlalin.ppme", ActivityWellcome.class.getName());
    Phone phone = Phone.launch(launch);
    Activity main = phone.front();

    assertTrue(main instanceof ActivityMain);
    assertEquals("Wuhan Transit Card", text(main, 0, R.id.text_card_name));

    // the read records the card's AID, also where an AID recorded before holds it
    String aid = app(main, 0).getString(CardProperty.APPID);
    // Seeds the stored set with a different value, the AID followed by "01", so the assertion
    // shows the read appends its own AID after what was stored: a stored "X01" becomes "X01,X".
    ThisApplication.putSetting("nfc_read_aid_set", aid + "01");
    phone.tap(file("wuhantong"));
    assertEquals(aid + "01," + aid, ThisApplication.getSetting("nfc_read_aid_set", ""));

    // a card tapped later stays when the screen comes back: the launch card is not shown again
    phone.tap(file("beijing"));
    // Pausing and resuming the main activity replays the screen coming back; settle lets posted
    // work run before the name is read.
    getInstrumentation().callActivityOnPause(main);
    getInstrumentation().callActivityOnResume(main);
    phone.settle();
    assertEquals("Beijing Transit Card", text(main, 0, R.id.text_card_name));
  }

  @Test
  public void cardTappedOnMainReplacesItsPagesOnePerApplication() throws Exception {
    Phone phone = Phone.launch();
    phone.tap(file("baodaotong"));
    // a Beijing card that also holds a city union application: Beijing's RESETANDGONEXT goes on
    StandInCard both = StandInCard.parse(read("beijing")
        + read("cityunion").replaceAll("(?m)^(?!00A4040009|00B0950000).*$", ""));
    phone.tap(both);

    Activity main = phone.front();
    assertEquals("Beijing Transit Card", text(main, 0, R.id.text_card_name));
    assertEquals("Zhengzhou Transit Card", text(main, 1, R.id.text_card_name));
    // No third tag exists, so the two-application card gave exactly two pages and the Haikou page
    // from the earlier tap is gone.
    assertNull(page(main, 2));

    phone.tap(file("cepas"));
    assertEquals("CEPAS card", text(main, 0, R.id.text_card_name));
    // The one-application card leaves one page; the second page of the previous card was removed.
    assertNull(page(main, 1));
  }

  @Test
  public void progressOfEachReadStatusIsShownWhileReading() throws Exception {
    Phone phone = Phone.launch();
    phone.tap(file("cepas"));
    final List<String> shown = new ArrayList<>();
    // Registered after the first tap so only later reads are recorded; each time event 1001
    // arrives with the flag BitFlags.isBit30Set accepts, the latest dialog's message text is added
    // in order.
    MessageDispatcher.getInstance().register((host, event, info, data) -> {
      if (event == 1001 && BitFlags.isBit30Set(info)) {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        shown.add(message.getText().toString());
      }
    });

    phone.tap(file("unknown-isodep"));
    // The unknown card goes through waiting and reading twice, the second round for the full read
    // that collects card data, and the dialog is closed at the end.
    assertEquals(Arrays.asList("Waiting for a card", "Reading the card...", "Waiting for a card",
        "Collecting card data..."), shown);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    shown.clear();
    // With "lost 3" the card stops answering after three commands, so the read fails and the list
    // ends on the failure message with no second round.
    phone.tap(StandInCard.parse(read("beijing") + "lost 3"));
    assertEquals(Arrays.asList("Waiting for a card", "Reading the card...",
        "Reading the card failed"), shown);
  }

  @Test
  public void cardLostInTheFirstReadGivesEmptyPageWithTagLostHint() throws Exception {
    Phone phone = Phone.launch();
    StandInCard card = StandInCard.parse(read("beijing") + "lost 3");
    phone.tap(card);

    Activity main = phone.front();
    assertTrue(page(main, 0) instanceof EmptyCardFragment);
    String hint = ((TextView) page(main, 0).getView().findViewById(R.id.content)).getText().toString();
    assertTrue(hint, hint.startsWith("The card was moved away."));
    // the fourth command was not answered, and no second read followed
    assertEquals(4, card.received.size());
  }

  @Test
  public void eachParserReadsItsCardOntoThePage() throws Exception {
    Phone phone = Phone.launch();
    // tapped on the splash, the card opens the main screen with its one page
    phone.tap(file("beijing"));
    Activity main = phone.front();
    assertTrue(main instanceof ActivityMain);
    assertPage(main, "Beijing", "1000712345678901", "01.0203", "2018.01.01 - 2038.12.31", "300",
        "46.60 CNY", "2024-11-03 08:15 -4.00CNY", "2024-10-28 19:05 100.00CNY");

    phone.tap(file("wuhantong"));
    assertPage(main, "Wuhan", "4300123456", "10", "2020.01.15 - 2030.12.31", null,
        "30.00 CNY", "2024-11-03 08:15 -2.00CNY", "2024-10-28 19:05 50.00CNY");

    // it answers MF and DF 1001 too, which BaodaotongParser would take if it came first
    phone.tap(file("cityunion"));
    assertPage(main, "Zhengzhou", "12345678", "2", "2019.03.01 - 2029.03.01", null,
        "20.00 CNY", "2024-11-03 08:15 -1.50CNY");
    // The recorded APPID is the city union's AID, so the city union parser made the page even
    // though the card also answers the Haikou selections.
    assertEquals("A000000003869807014500", app(main, 0).getString(CardProperty.APPID));

    phone.tap(file("baodaotong"));
    // The Haikou page has no version, dates or count, only serial, balance and log.
    assertPage(main, "Haikou", "5700000000012345678", null, null, null,
        "200.00 CNY", "2024-11-03 08:15 -3.00CNY", "2024-10-28 19:05 500.00CNY");

    phone.tap(file("cepas"));
    assertEquals("CEPAS card", text(main, 0, R.id.text_card_name));
    // A null city skips the name checks, since the CEPAS page is not named "<city> Transit Card";
    // the balance 12.50 is the 0004E2 answer, 1250 hundredths.
    assertPage(main, null, "8009123456789012", null, null, null,
        "12.50 CNY", "2024-11-03 08:15 0.00CNY", "2024-10-28 19:05 0.00CNY");
  }

  @Test
  public void unknownCardFallsThroughToDesfireAndThenTheFullRead() throws Exception {
    Phone phone = Phone.launch();
    StandInCard card = file("unknown-isodep");
    phone.tap(card);

    List<String> got = card.received;
    // The CEPAS select must come after at least one command and the DESFire command directly after
    // it, so DESFire is tried only once CEPAS has failed.
    int cepas = got.indexOf("00A40000024000");
    int desfire = got.indexOf("905A000000");
    assertTrue(got.toString(), cepas > 0 && desfire == cepas + 1);
    // the full read: DESFire dump, then the ISO 7816 files (MF, PSE, DF 1001)
    assertTrue(got.subList(desfire + 1, got.size()).containsAll(Arrays.asList(
        "905A00000300000000", "00A40000023F0000", "00A4000002100100")));
    assertEquals(phone.front().getString(R.string.app_unknown),
        text(phone.front(), 0, R.id.text_card_name));
  }

  @Test
  public void readActionsDecideWhichParsersRun() throws Exception {
    // Beijing: EF 04 but no DF 1001: RESETANDGONEXT without a page, the MF is selected again
    StandInCard card = StandInCard.parse(read("beijing").replace("00A4000002100100 9000", ""));
    assertFalse(hasApp(CardReader.readCard(card.toTag(), null), "Beijing"));
    assertEquals("00A40000023F0000", card.received.get(3));

    // WuhanTong: EF 0A without EF 05 resets and goes on, and BaodaotongParser reads the purse
    card = StandInCard.parse("tech IsoDep\n00B08A0000 00009000\n805C000204 000000019000\n" + PURSE);
    Card read = CardReader.readCard(card.toTag(), null);
    // READ BINARY with P1 84, 8A and 85 reads EF 04, EF 0A and EF 05 by short file identifier;
    // after them comes the reset to the MF.
    assertEquals(Arrays.asList("00B0840000", "00B08A0000", "00B0850000", "00A40000023F0000"),
        card.received.subList(0, 4));
    assertEquals(1, read.getApplicationCount());
    // Exactly one application, and it is Haikou: the WuhanTong attempt left no page behind.
    assertEquals("Haikou", read.getApplication(0).getString(CardProperty.CITY));

    // WuhanTong: no AP1.WHCTC: RESETANDGONEXT, no page; a refused EF 0A is GONEXT, no reset
    card = StandInCard.parse(read("wuhantong").replace("00A40400094150312E574843544300 9000", ""));
    read = CardReader.readCard(card.toTag(), null);
    // The sixth command, index 5, is the MF reselect that RESETANDGONEXT sends.
    assertEquals("00A40000023F0000", card.received.get(5));
    assertFalse(hasApp(read, "Wuhan"));
    // firstAfter uses a card that refuses everything, so after the refused EF 0A read comes
    // another AID selection rather than a reset to the MF.
    assertEquals("00A4040009A0000000038698070100", firstAfter("00B08A0000"));

    // Baodaotong: MF refused, the PSE selects; no DF 1001 is GONEXT
    card = StandInCard.parse("tech IsoDep\n00A404000E315041592E5359532E444446303100 9000\n"
        + "00A4000002100100 9000\n805C000204 000000649000");
    // The purse answer 00000064 is 100 hundredths, 1.00, so the balance was read with the MF
    // selection unanswered.
    assertEquals("1.00", balance(CardReader.readCard(card.toTag(), null)));
    card = StandInCard.parse("tech IsoDep\n00A40000023F0000 9000");
    // A card that answers only the MF selection gets no Haikou application, because DF 1001 is not
    // selected.
    assertFalse(hasApp(CardReader.readCard(card.toTag(), null), "Haikou"));
  }

  @Test
  public void balancesKeepTheirSign() throws Exception {
    // PBOC purses: four bytes in hundredths
    assertEquals("-2.00", balance(purse("FFFFFF38")));
    // BaodaotongParser takes a set top bit away from large values
    assertEquals("1.00", balance(purse("80000064")));
    // 000F423F is 999999 hundredths, 9999.99.
    assertEquals("9999.99", balance(purse("000F423F")));
    // CEPAS: a signed 24-bit value at bytes 2-4
    assertEquals("-2.00", balance(cepas("FFFF38")));
    assertEquals("150.00", balance(cepas("003A98")));
    assertEquals("12.50", balance(cepas("0004E2")));
  }

  @Test
  public void serialsVersionsAndCountsFollowEachParsersForm() throws Exception {
    // Beijing: a non-zero flag byte in EF 05 marks the count; without EF 05 there is none
    Application app = CardReader.readCard(StandInCard.parse(read("beijing")
        .replace("00B0850000 00000", "00B0850000 01000")).toTag(), null).getApplication(0);
    // The edit turns the first byte of EF 05's answer from 00 to 01.
    assertEquals("300*", app.getString(CardProperty.COUNT));
    app = CardReader.readCard(StandInCard.parse(read("beijing")
        .replaceAll("(?m)^00B0850000.*$", "")).toTag(), null).getApplication(0);
    assertFalse(app.has(CardProperty.COUNT));
    assertEquals("1000712345678901", app.getString(CardProperty.SERIAL));

    // city union: an unknown city code leaves no name; the serial is the unsigned number
    app = CardReader.readCard(StandInCard.parse(read("cityunion")
        .replace("450045000000", "450099000000")
        .replace("00BC614E2019", "FFFFFFFF2019")).toTag(), null).getApplication(0);
    assertFalse(app.has(CardProperty.APPNAME));
    // FFFFFFFF as an unsigned 32-bit number is 4294967295, where a signed int would give -1.
    assertEquals("4294967295", app.getString(CardProperty.SERIAL));

    // Baodaotong: only a 10-byte answer gives a serial
    app = CardReader.readCard(StandInCard.parse(read("baodaotong")
        .replace("00B0950A0A 05700000000012345678", "00B0950A0A 057000000000123456")).toTag(), null).getApplication(0);
    assertFalse(app.has(CardProperty.SERIAL));

    // Wuhan: short EF 0A or EF 05 leaves serial, version and dates out
    app = CardReader.readCard(StandInCard.parse(read("wuhantong")
        .replace("00B08A0000 4300123456000000", "00B08A0000 4300123456")).toTag(), null)
        .getApplication(0);
    assertFalse(app.has(CardProperty.SERIAL) || app.has(CardProperty.VERSION));
    // The balance is still read even though EF 0A was short.
    assertEquals("30.00", String.format("%.2f", (Float) app.get(CardProperty.BALANCE)));
  }

  @Test
  public void logRecordsGiveTypeSignTerminalAndTime() throws Exception {
    Card card = CardReader.readCard(file("baodaotong").toTag(), null);
    // TRANSLOGNEW holds a TransInfo array in the order the records were read, newest first in this
    // script.
    TransInfo[] log = card.getApplication(0).get(CardProperty.TRANSLOGNEW);
    assertEquals(2, log.length);
    assertEquals("2024-11-03 08:15:30 -3.00 [000000005701]", describe(log[0]));
    assertEquals("2024-10-28 19:05:00 500.00 [000000005702]", describe(log[1]));
    assertEquals("Recharge", log[1].type.toString());

    // a refused or short record ends the log or is left out
    card = CardReader.readCard(StandInCard.parse(read("baodaotong")
        .replace("00B202C400 0002", "00B202C400 02")).toTag(), null);
    assertEquals(1, ((Object[]) card.getApplication(0).get(CardProperty.TRANSLOGNEW)).length);

    // CEPAS: the entries' times count seconds from 1995 in Singapore time
    log = CardReader.readCard(file("cepas").toTag(), null).getApplication(0)
        .get(CardProperty.TRANSLOGNEW);
    assertEquals("2024-11-03 08:15:00 0.00 []", describe(log[0]));
    // a profile byte of 80 or more; an entry that set off an autoload holds the card's $20.00
    log = CardReader.readCard(StandInCard.parse(read("cepas").replace("00000000450000", "00000000C50000")
        .replace("313930209000", "313930219000")).toTag(), null).getApplication(0)
        .get(CardProperty.TRANSLOGNEW);
    assertEquals("2024-11-03 08:15:00 20.00 []", describe(log[0]));
  }

  // ---- helpers

  private static String describe(TransInfo info) {
    // Time in year-month-day hour:minute:second form, the amount with two decimals between spaces,
    // then getDescription, as in "2024-11-03 08:15:30 -3.00 [000000005701]".
    return info.time.format("%Y-%m-%d %H:%M:%S") + String.format(" %.2f ", info.amount)
        + info.getDescription();
  }

  private static Card purse(String balance) throws Exception {
    // Swaps the four purse bytes in the Haikou script, so balance must be eight hex digits; the
    // unedited 00004E20 is 20000 hundredths, the 200.00 the page shows. If the text is not found
    // the card stays unchanged.
    return CardReader.readCard(StandInCard.parse(read("baodaotong")
        .replace("805C000204 00004E20", "805C000204 " + balance)).toTag(), null);
  }

  private static Card cepas(String balance) throws Exception {
    // Keeps the 0003 prefix and swaps the three bytes after it; the unedited 0004E2 gives 12.50.
    return CardReader.readCard(StandInCard.parse(read("cepas")
        .replace("00030004E2", "0003" + balance)).toTag(), null);
  }

  private static String balance(Card card) {
    // BALANCE is stored as a Float, and %.2f rounds it to two decimals.
    return String.format("%.2f", (Float) card.getApplication(0).get(CardProperty.BALANCE));
  }

  private static boolean hasApp(Card card, String city) {
    // Returns false for a card with no applications; calling equals on the given city tolerates an
    // application without CITY.
    for (int i = 0; i < card.getApplicationCount(); i++) {
      if (city.equals(card.getApplication(i).getString(CardProperty.CITY))) {
        return true;
      }
    }
    return false;
  }

  private static String firstAfter(String command) throws Exception {
    StandInCard card = StandInCard.parse("tech IsoDep");
    CardReader.readCard(card.toTag(), null);
    // The card answers nothing but records every command, so this returns the command sent right
    // after the given one; if it was never sent, indexOf gives -1 and the first command is
    // returned.
    return card.received.get(card.received.indexOf(command) + 1);
  }

  private static void assertPage(Activity main, String city, String serial, String version,
      String date, String count, String balance, String... log) {
    // Every card checked here must have produced exactly one page.
    assertNull(page(main, 1));
    Application app = app(main, 0);
    // A null city skips both the CITY property and the page name, for cards named in another form.
    if (city != null) {
      assertEquals(city, app.getString(CardProperty.CITY));
      assertEquals(city + " Transit Card", text(main, 0, R.id.text_card_name));
    }
    assertEquals(serial, text(main, 0, R.id.text_card_serl));
    // Version, date and count are compared with the property values, so a null expects get to
    // return null.
    assertEquals(version, app.get(CardProperty.VERSION));
    assertEquals(date, app.get(CardProperty.DATE));
    assertEquals(count, app.get(CardProperty.COUNT));
    assertEquals(balance, text(main, 0, R.id.text_card_balance));
    LinearLayout rows = page(main, 0).getView().findViewById(R.id.list_card_translog);
    List<String> shown = new ArrayList<>();
    // Log rows alternate with splitters, so stepping by two visits only the rows; each becomes
    // "time amount".
    for (int i = 0; i < rows.getChildCount(); i += 2) {
      shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.text_translog_time)).getText() + " "
          + ((TextView) rows.getChildAt(i).findViewById(R.id.text_translog_amount)).getText());
    }
    assertEquals(Arrays.asList(log), shown);
  }

  private static Fragment page(Activity main, int i) {
    // Pages are tagged "Fragment_" plus their index; an index with no page gives null.
    return main.getFragmentManager().findFragmentByTag("Fragment_" + i);
  }

  private static Application app(Activity main, int i) {
    // Reads the page's private application field by reflection.
    return ReflectionHelpers.getField((CardFragment) page(main, i), "application");
  }

  private static String text(Activity main, int i, int id) {
    return ((TextView) page(main, i).getView().findViewById(id)).getText().toString();
  }

  private static StandInCard file(String name) throws Exception {
    // Paths are relative to the working directory of the test run.
    return StandInCard.load(Paths.get("stubs/cards/" + name + ".txt"));
  }

  private static String read(String name) throws Exception {
    // Raw script text, so a test can edit answers with replace before StandInCard.parse.
    return new String(java.nio.file.Files.readAllBytes(Paths.get("stubs/cards/" + name + ".txt")),
        "UTF-8");
  }
}
