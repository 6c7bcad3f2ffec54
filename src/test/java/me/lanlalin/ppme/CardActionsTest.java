/*
 * Robolectric tests that read cards through phone.tap and drive the card page's rename dialog,
 * transaction place dialog, hint links and issuer line. They check both the views and the rows
 * stored by CardInfoDb, UserActionDatabase and the posinfo.db place table. Each test calls
 * Phone.newProcess and launches before it runs, loads the transit card from its text file, and
 * calls Phone.newProcess again afterwards. Helpers at the bottom tap cards, open dialogs by
 * clicking views, fill and submit those dialogs, and read text and stored rows back.
 */
package me.lanlalin.ppme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.lanlalin.ppme.db.CardInfo;
import me.lanlalin.ppme.db.CardInfoDb;
import me.lanlalin.ppme.db.UserAction;
import me.lanlalin.ppme.db.UserActionDatabase;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadHint;
import me.lanlalin.ppme.nfc.bean.HtmlSpans.TagHandler.ActionSpan;
import me.lanlalin.ppme.ui.ActivityMain;
import stubs.StandInCard;

/** The card page's actions: rename, transaction place, hint links, company line. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {
  /** A Haikou transit card (uid 04...) whose log rows 1 and 3 share a terminal. */
  private static final String TRANSIT = "stubs/cards/actions-transit.txt";
  /**
   * The key under which CardInfoDb keeps the transit card's info.
   */
  private static final String UID = "04A1B2C3D4E5F6";
  /**
   * The name shown before any rename, and the one the dialog offers as its default choice.
   */
  private static final String DEFAULT_NAME = "Haikou Transit Card";
  /**
   * Card text for StandInCard.parse. Its uid starts with 99, which gives no issuer line and a hint
   * with one rename link.
   */
  private static final String UNKNOWN_CARD = "uid 99A1B2C3\ntech NfcA sak=00 atqa=0400";

  private Phone phone;
  private StandInCard transit;

  @Before
  public void launch() throws Exception {
    Phone.newProcess();
    phone = Phone.launch();
    transit = StandInCard.load(Paths.get(TRANSIT));
  }

  @After
  public void newProcess() {
    Phone.newProcess();
  }

  @Test
  public void renameStoresCustomNameAndReadingAgainShowsIt() throws Exception {
    // The first read shows the default name, before anything is stored.
    View page = read(transit);
    TextView name = page.findViewById(R.id.text_card_name);
    assertEquals(DEFAULT_NAME, text(name));

    Dialog dialog = open(name);
    assertEquals("Default name: " + DEFAULT_NAME, text(dialog, R.id.rdbtn_defname));
    assertTrue(checked(dialog, R.id.rdbtn_defname));
    assertFalse(dialog.findViewById(R.id.edit_customname).isEnabled());
    assertFalse(dialog.findViewById(R.id.check_cardinfo).isEnabled());
    // A custom name with upload: the dialog closes, the page updates at once, and the record keeps
    // the label, the default name and a summary.
    rename(dialog, true, "Commute", true, R.id.btnSubmit);
    assertFalse(dialog.isShowing());
    assertEquals("Commute", text(name));
    CardInfo stored = CardInfoDb.load(phone.front(), UID, null);
    assertEquals("Commute", stored.getCardLabel());
    assertEquals(DEFAULT_NAME, stored.getDefaultName());
    assertTrue(stored.hasSummary());

    // A second read of the same card brings the stored label back and opens the dialog on the
    // custom choice with upload ticked.
    name = read(transit).findViewById(R.id.text_card_name);
    assertEquals("Commute", text(name));
    dialog = open(name);
    assertTrue(checked(dialog, R.id.rdbtn_setname));
    assertEquals("Commute", text(dialog, R.id.edit_customname));
    assertTrue(checked(dialog, R.id.check_cardinfo));

    // Choosing the default name clears the upload box and drops the record.
    dialog.findViewById(R.id.rdbtn_defname).performClick();
    assertFalse(checked(dialog, R.id.check_cardinfo));
    dialog.findViewById(R.id.btnSubmit).performClick();
    assertEquals(DEFAULT_NAME, text(name));
    // The whole record is gone, not just its label.
    assertNull(CardInfoDb.load(phone.front(), UID, null));
  }

  @Test
  public void renameRulesCustomNameAndUploadFlag() throws Exception {
    TextView name = read(transit).findViewById(R.id.text_card_name);

    // Cancel changes nothing.
    rename(open(name), true, "Commute", true, R.id.btnCancel);
    assertEquals(DEFAULT_NAME, text(name));
    assertNull(CardInfoDb.load(phone.front(), UID, null));

    // An empty custom name, or the default name typed in, is no custom name: nothing is stored.
    rename(open(name), true, "", true, R.id.btnSubmit);
    assertEquals(DEFAULT_NAME, text(name));
    assertNull(CardInfoDb.load(phone.front(), UID, null));
    rename(open(name), true, DEFAULT_NAME, true, R.id.btnSubmit);
    assertEquals(DEFAULT_NAME, text(name));
    assertNull(CardInfoDb.load(phone.front(), UID, null));

    // A custom name without upload is stored without the summary; the next read offers the
    // custom name with the upload box enabled and clear.
    rename(open(name), true, "Work", false, R.id.btnSubmit);
    // Only the label is kept; hasSummary is false because upload was off.
    assertFalse(CardInfoDb.load(phone.front(), UID, null).hasSummary());
    Dialog dialog = open(read(transit).findViewById(R.id.text_card_name));
    assertTrue(checked(dialog, R.id.rdbtn_setname));
    assertEquals("Work", text(dialog, R.id.edit_customname));
    // The box is enabled because the custom choice is selected, yet clear because the last save
    // had no upload.
    assertTrue(dialog.findViewById(R.id.check_cardinfo).isEnabled());
    assertFalse(checked(dialog, R.id.check_cardinfo));
  }

  @Test
  public void placeDialogStoresNamesAndRefreshesRowsOfTheSameTerminal() throws Exception {
    List<View> rows = rows(read(transit));
    // Three log rows; rows() drops the splitters between them.
    assertEquals(3, rows.size());

    Dialog dialog = open(rows.get(0).findViewById(R.id.bar_translog_pos));
    // Row 1's terminal is 112233445566. Owner and address start empty, and the city comes from the
    // card.
    assertEquals("Terminal 112233445566", text(dialog, R.id.lab_type));
    assertEquals("", text(dialog, R.id.edit_owner));
    assertEquals("", text(dialog, R.id.edit_addr));
    assertEquals("Haikou", text(dialog, R.id.edit_city));
    // Owner, address, city, extra and spinner position 2, then submit.
    place(dialog, "Line 5", "Harbour Rd", "Sanya", "front door", 2, R.id.btnSubmit);

    // Rows 1 and 3 share the terminal; row 2 stays as it was.
    for (int i : new int[] {0, 2}) {
      assertEquals("Line 5", text(rows.get(i), R.id.text_translog_cat));
      assertEquals("Harbour Rd", text(rows.get(i), R.id.text_translog_pos).trim());
      // A named place hides the row's tip.
      assertEquals(View.GONE, rows.get(i).findViewById(R.id.tip_translog_pos).getVisibility());
    }
    assertEquals("", text(rows.get(1), R.id.text_translog_cat));
    assertEquals("AABBCCDDEEFF", text(rows.get(1), R.id.text_translog_pos).trim());
    assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.tip_translog_pos).getVisibility());
    // Row 3's dialog, opened without a new read, already carries the owner just saved.
    assertEquals("Line 5", text(open(rows.get(2).findViewById(R.id.bar_translog_pos)),
        R.id.edit_owner));
    // Cancels the dialog just opened, so nothing more is stored.
    ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();

    // The next read shows the stored names, and the dialog opens with every stored field.
    rows = rows(read(transit));
    assertEquals("Line 5", text(rows.get(2), R.id.text_translog_cat));
    assertEquals("Harbour Rd", text(rows.get(2), R.id.text_translog_pos).trim());
    dialog = open(rows.get(2).findViewById(R.id.bar_translog_pos));
    assertEquals("Line 5", text(dialog, R.id.edit_owner));
    assertEquals("Harbour Rd", text(dialog, R.id.edit_addr));
    assertEquals("Sanya", text(dialog, R.id.edit_city));
    assertEquals("front door", text(dialog, R.id.edit_extra));
    // Spinner position 2 survives the read, so the type is stored and mapped back to the same
    // position.
    assertEquals(2, ((Spinner) dialog.findViewById(R.id.edit_type)).getSelectedItemPosition());
  }

  @Test
  public void placeRulesEmptyFieldsCancelAndNoAddress() throws Exception {
    List<View> rows = rows(read(transit));

    place(open(rows.get(0).findViewById(R.id.bar_translog_pos)), "Line 5", "Harbour Rd", "", "",
        0, R.id.btnCancel);
    // The cancelled dialog left the category empty and the table without rows.
    assertEquals("", text(rows.get(0), R.id.text_translog_cat));
    assertEquals(0, storedPlaces().size());

    // Empty fields are stored empty; an empty city falls back to the card's city.
    place(open(rows.get(1).findViewById(R.id.bar_translog_pos)), "", "Depot", " ", "", 1,
        R.id.btnSubmit);
    List<String> stored = storedPlaces();
    assertEquals(1, stored.size());
    // Traced row: posid AABBCCDDEEFF, type 1, the blank city replaced by the card's city, the
    // empty owner as biz_name, Depot as pos_name, and empty note and info. These are empty
    // strings, since storedPlaces prints NULL as the word null.
    assertEquals("AABBCCDDEEFF|1|Haikou||Depot||", stored.get(0));
    assertEquals("Depot", text(rows.get(1), R.id.text_translog_pos).trim());

    // Without an address nothing is kept: the record goes and the row shows its tip again.
    place(open(rows.get(1).findViewById(R.id.bar_translog_pos)), "Yard", "", "", "", 1,
        R.id.btnSubmit);
    // The table is empty again, yet the row shows Yard as its category while the place reverts to
    // the terminal id and the tip returns.
    assertEquals(0, storedPlaces().size());
    assertEquals("Yard", text(rows.get(1), R.id.text_translog_cat));
    assertEquals("AABBCCDDEEFF", text(rows.get(1), R.id.text_translog_pos).trim());
    assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.tip_translog_pos).getVisibility());
  }

  @Test
  public void hintLinkRunsRenameThroughActionManager() throws Exception {
    View page = read(StandInCard.parse(UNKNOWN_CARD));
    TextView hint = page.findViewById(R.id.text_card_hint);
    ActionSpan[] links = ((Spanned) hint.getText()).getSpans(0, hint.length(), ActionSpan.class);
    assertEquals(1, links.length);
    // every styled part of the hint is drawn at its full width, none squeezed to nothing
    for (MetricAffectingSpan style : ((Spanned) hint.getText()).getSpans(0, hint.length(),
        MetricAffectingSpan.class)) {
      TextPaint paint = new TextPaint();
      style.updateDrawState(paint);
      // A text scale X of 1 with zero tolerance: no span may narrow the glyphs.
      assertEquals(1F, paint.getTextScaleX(), 0F);
    }

    // Clicking the span runs ActionManager's rename, which opens the name dialog taken below as
    // the latest dialog.
    links[0].onClick(hint);
    rename(ShadowDialog.getLatestDialog(), true, "Gym pass", false, R.id.btnSubmit);
    assertEquals("Gym pass", text(page.findViewById(R.id.text_card_name)));
    // Stored under this card's uid, and the newest user action is the rename just run.
    assertEquals("Gym pass", CardInfoDb.load(phone.front(), "99A1B2C3", null).getCardLabel());
    UserAction[] actions = UserActionDatabase.loadAll(phone.front());
    assertEquals("action_rename", actions[actions.length - 1].getKind());

    // The empty page has no application to act on: the same hint shows there without its link.
    Card empty = new Card();
    empty.put(CardProperty.HINT, ReadHint.SMART);
    // ActivityMain receives, through its intent, a new Card given only the smart read hint.
    Phone main = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
        .putExtra("KEY_NFC_TAGOBJ", empty));
    TextView content = page(main.front()).findViewById(R.id.content);
    assertTrue(text(content).startsWith("Card read."));
    assertEquals(0, ((Spanned) content.getText()).getSpans(0, content.length(),
        ActionSpan.class).length);
    // The link's text, taken from the first page, must be absent too, just as buildHintLinks
    // deletes link text when there is no application.
    assertFalse(text(content).contains(text(links[0], hint)));
  }

  @Test
  public void companyLineNamesTheIssuerByTheFirstTwoCharactersOfTheCardId() throws Exception {
    View page = read(transit);
    assertEquals(View.VISIBLE, page.findViewById(R.id.textbar_comp).getVisibility());
    // The transit card's uid begins with 04, which names the expected issuer.
    assertEquals("NXP Semiconductors", text(page, R.id.text_card_comp));

    // 99 is in no company's table row.
    page = read(StandInCard.parse(UNKNOWN_CARD));
    // With no issuer match, the whole line is hidden rather than shown empty.
    assertEquals(View.GONE, page.findViewById(R.id.textbar_comp).getVisibility());
  }

  /**
   * Taps the card and returns the view of the fragment tagged Fragment_0 in whichever activity is
   * in front.
   */
  private View read(StandInCard card) throws Exception {
    phone.tap(card);
    return page(phone.front());
  }

  private static View page(Activity activity) {
    return activity.getFragmentManager().findFragmentByTag("Fragment_0").getView();
  }

  /**
   * Clicks the view and returns the dialog the click opened, found as the latest dialog shown.
   */
  private static Dialog open(View view) {
    view.performClick();
    return ShadowDialog.getLatestDialog();
  }

  private static void rename(Dialog dialog, boolean custom, String name, boolean upload,
      int button) {
    // The radio is clicked before the field and box are set, because clicking the default choice
    // clears the box and disables both.
    dialog.findViewById(custom ? R.id.rdbtn_setname : R.id.rdbtn_defname).performClick();
    ((TextView) dialog.findViewById(R.id.edit_customname)).setText(name);
    ((CheckBox) dialog.findViewById(R.id.check_cardinfo)).setChecked(upload);
    dialog.findViewById(button).performClick();
  }

  /**
   * Fills the four text fields and the type spinner position, then clicks the given button.
   */
  private static void place(Dialog dialog, String owner, String addr, String city, String extra,
      int type, int button) {
    ((TextView) dialog.findViewById(R.id.edit_owner)).setText(owner);
    ((TextView) dialog.findViewById(R.id.edit_addr)).setText(addr);
    ((TextView) dialog.findViewById(R.id.edit_city)).setText(city);
    ((TextView) dialog.findViewById(R.id.edit_extra)).setText(extra);
    ((Spinner) dialog.findViewById(R.id.edit_type)).setSelection(type);
    dialog.findViewById(button).performClick();
  }

  /** The log rows (the list's children that carry a place), splitters left out. */
  private static List<View> rows(View page) {
    ViewGroup list = page.findViewById(R.id.list_card_translog);
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      if (list.getChildAt(i).getTag() != null) {
        rows.add(list.getChildAt(i));
      }
    }
    return rows;
  }

  /** posinfo.db rows as posid|typeid|city|biz_name|pos_name|sbmt_note|sbmt_info. */
  private List<String> storedPlaces() {
    List<String> out = new ArrayList<>();
    // Opened read-only from the front activity's database path, so the check cannot change the
    // rows it reads.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(
        phone.front().getDatabasePath("posinfo.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    try (Cursor c = db.rawQuery("SELECT posid, typeid, city, biz_name, pos_name, sbmt_note,"
        + " sbmt_info FROM t_posinfo", null)) {
      while (c.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
          // SQL NULL prints as the word null so that it stays distinct from an empty string;
          // columns are joined with |.
          row.append(i == 0 ? "" : "|").append(c.isNull(i) ? "null" : c.getString(i));
        }
        out.add(row.toString());
      }
    } finally {
      // The cursor closes first through try-with-resources, and then the database closes here.
      db.close();
    }
    return out;
  }

  private static boolean checked(Dialog dialog, int id) {
    return ((CompoundButton) dialog.findViewById(id)).isChecked();
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static String text(View root, int id) {
    return text(root.findViewById(id));
  }

  private static String text(Dialog dialog, int id) {
    return text(dialog.findViewById(id));
  }

  private static String text(ActionSpan link, TextView in) {
    Spanned s = (Spanned) in.getText();
    // Returns the characters the link span covers, found by its current start and end in the given
    // text.
    return s.subSequence(s.getSpanStart(link), s.getSpanEnd(link)).toString();
  }
}
