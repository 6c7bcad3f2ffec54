/*
 * Taps scripted DESFire, MIFARE Classic and FeliCa cards on the main screen and checks their
 * pages, then calls CardReader.readCard directly to test how Classic profiles are narrowed by
 * which sector keys succeed, how FeliCa balances follow the blocks that answered, and how unknown
 * cards are dumped. Page tests reach the main screen with a plain first card before tapping the
 * card under test, and read the shown Card from the fragment's private field. classic() writes
 * Classic scripts from a uid, the sector-0 keys and a sector range with one key, so each case
 * differs only in which authentications succeed.
 */
package me.lanlalin.ppme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.lanlalin.ppme.nfc.bean.ApduGroup;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.reader.CardReader;
import me.lanlalin.ppme.ui.ActivityMain;
import me.lanlalin.ppme.ui.CardFragment;
import stubs.StandInCard;

/** DESFire, MIFARE Classic and FeliCa cards, and the full read of a card that no reader knows. */
@RunWith(RobolectricTestRunner.class)
public class OtherCardsTest {
  /**
   * Keys that sector 0 accepts in classic() scripts; DEFAULT is the key given to the range of
   * later sectors.
   */
  private static final String MAD_A = "A0A1A2A3A4A5";
  private static final String MAD_B = "B0B1B2B3B4B5";
  private static final String DEFAULT = "FFFFFFFFFFFF";

  @Before
  public void newProcess() {
    Phone.newProcess();
  }

  // ---- jobs: a tap on the main screen, then the page ----

  @Test
  public void desfireTransitCardShowsSerialNameAndLog() throws Exception {
    Activity main = tapOnMainScreen("desfire-transit.txt");
    View page = page(main, 0);
    assertEquals("Beijing Transit Card", text(page, R.id.text_card_name));
    assertEquals("112233445566", text(page, R.id.text_card_serl));
    ViewGroup log = page.findViewById(R.id.list_card_translog);
    assertEquals(View.VISIBLE, log.getVisibility());
    // two rows (the record with amount 0 is left out) and the splitter between them
    assertEquals(3, log.getChildCount());
    // Children 0 and 2 are the two records; child 1 is the splitter.
    assertEquals("12.50CNY", text(log.getChildAt(0), R.id.text_translog_amount));
    assertEquals("3.00CNY", text(log.getChildAt(2), R.id.text_translog_amount));
  }

  @Test
  public void mifareCardWhoseKeysAndBlocksMatchShowsItsCity() throws Exception {
    Activity main = tapOnMainScreen("mifare-zhuhai.txt");
    View page = page(main, 0);
    assertEquals("Zhuhai Transit Card", text(page, R.id.text_card_name));
    // The serial is the four-byte uid in hex.
    assertEquals("8A1B2C3D", text(page, R.id.text_card_serl));
    // A MIFARE city card shows the access hint where a balance would be.
    assertEquals(main.getString(R.string.hint_access), text(page, R.id.text_card_balance));
  }

  @Test
  public void felicaCardShowsOctopusBalanceAndShenzhenTong() throws Exception {
    Activity main = tapOnMainScreen("felica-octopus.txt");
    View octopus = page(main, 0);
    assertEquals(main.getString(R.string.app_octopus_hk), text(octopus, R.id.text_card_name));
    assertEquals("0101020304050607", text(octopus, R.id.text_card_serl));
    // (1350 - 350) / 10 + (850 - 350) / 10 + (375 - 350) / 10
    assertEquals("152.50 HKD", text(octopus, R.id.text_card_balance));
    View shenzhen = page(main, 1);
    assertEquals(main.getString(R.string.app_shenzhentong), text(shenzhen, R.id.text_card_name));
    // Shenzhen Tong also shows the access hint instead of a balance.
    assertEquals(main.getString(R.string.hint_access), text(shenzhen, R.id.text_card_balance));
  }

  @Test
  public void unknownCardShowsItsTechnologiesAndItsSummaryHoldsTheDump() throws Exception {
    Activity main = tapOnMainScreen("unknown-dual.txt");
    View page = page(main, 0);
    assertEquals(main.getString(R.string.app_unknown), text(page, R.id.text_card_name));
    String techs = text(page, R.id.text_card_tech);
    // The technology line names every tech the dual card reports, ISO 7816-4 last.
    assertTrue(techs, techs.contains("ISO/IEC 14443-3A(Type A)"));
    assertTrue(techs, techs.contains("MIFARE  Classic"));
    assertTrue(techs, techs.endsWith("ISO 7816-4"));

    String summary = shownCard(main, 0).getSummary();
    // the ISO-DEP properties that the reader asks of the tag by reflection
    assertTrue(summary.contains("<ISODEP HIS=\"\" =\"false\" =\"0\">"));
    assertTrue(summary.contains("DESC=\"MF 3F00\""));
    assertTrue(summary.contains("CMD=\"00B2010C00\" =\"AABB9000\""));
    // Sector 0 was opened with MAD key A only, so its last key attribute is empty; its block 0
    // follows on the next lines.
    assertTrue(summary.contains("<SECTOR =\"0\" =\"" + MAD_A + "\" =\"\">\n<BLOCK =\"0\">\n5A6B7C8D"));
    // For sector 1 the DEFAULT key appears in the third attribute, and block 4's data follows.
    assertTrue(summary.contains("<SECTOR =\"1\" =\"\" =\"" + DEFAULT + "\">\n<BLOCK =\"4\">\n4444"));
  }

  // ---- rules and branches ----

  @Test
  public void strategiesAreNarrowedBySectorKeys() {
    // MAD keys A and B, default keys in 10 to 15: only Lingnan Tong expects both MAD keys and
    // nothing in sector 8
    assertEquals("Lingnan Tong", nameOf(read(classic("11", 0, MAD_A, MAD_B, 10, 15, DEFAULT))));
    // the same with default keys from sector 8: a success drops Lingnan Tong, which expects no
    // key there (1500 is Harbin)
    assertEquals("Harbin Transit Card", nameOf(read(classic("22", 0, MAD_A, MAD_B, 8, 15, DEFAULT))));
    // MAD key A only, default keys from sector 5 (1000 is Beijing)
    assertEquals("Beijing Transit Card", nameOf(read(classic("33", 0, MAD_A, null, 5, 15, DEFAULT))));
    // blank keys everywhere
    assertEquals("FamiCard", nameOf(read(classic("44", 0, "000000000000", "000000000000",
        1, 15, "000000000000"))));
    // default keys from sector 6, but sector 0 refuses the MAD key: no profile is left
    assertEquals("Unknown card", nameOf(read(classic("55", 0, null, null, 6, 15, DEFAULT))));
  }

  @Test
  public void fullReadDumpsSectorsWithTheKeysRecordedByTheBasicRead() {
    // the keys of the sector-9 profile, but block 1 does not hold its status: no city card
    StandInCard card = StandInCard.parse(classic("66", 0, MAD_A, null, 9, 15, DEFAULT)
        + "3001 000110030303060000000000000000\n"
        + "3002 00000000000000000000000000000000\n"
        + "3024 99999999999999999999999999999999\n");
    Card read = read(card);
    assertEquals("Unknown card", nameOf(read));
    String summary = read.getSummary();
    // Sector 9's block 36 is dumped with DEFAULT, the key the basic read recorded.
    assertTrue(summary.contains("<SECTOR =\"9\" =\"" + DEFAULT + "\" =\"\">\n<BLOCK =\"36\">\n9999"));
    // sector 1 had no key recorded, so the full read looks for one; sector 9 had its key
    assertTrue(card.received.contains("600466666666" + MAD_A));
    // Commands are 60 or 61, the block in hex, the uid and the key, as classic() writes them;
    // block 04 is sector 1, which had no key and is searched, while 24 is block 36 of sector 9,
    // which keeps its recorded key and is never tried with MAD key A.
    assertFalse(card.received.contains("602466666666" + MAD_A));
  }

  @Test
  public void felicaBalanceFollowsTheBlocksThatRead() {
    String idm = "0101020304050607";
    // The polling answer repeats the IDm and the pmm from the tech line.
    String poll = " 1201" + idm + "0120220427674EFF\n";
    String card = "uid " + idm + "\ntech NfcF systemcode=8008 pmm=0120220427674EFF\n"
        + "0600800800" + poll + "0600800500" + poll;
    // Read command for this IDm without its last digit; each case appends "0" or "1" to pick the
    // block.
    String read = "1006" + idm + "01170101800";
    // An answer line starting with a space, appended after a read command to refuse it.
    String refused = " 0C07" + idm + "A501\n";
    // no block reads: NaN, which the page shows as the access hint
    Card none = read(StandInCard.parse(card + read + "0" + refused));
    // Both polling commands are answered, so both applications are made even with no balance.
    assertEquals(2, none.getApplicationCount());
    assertTrue(Float.isNaN((Float) none.getApplication(0).get(CardProperty.BALANCE)));
    // block 0 reads, block 1 is refused: block 0 alone
    Card one = read(StandInCard.parse(card + read + "0 1D07" + idm + "000001000005DC"
        + "000000000000000000000000\n" + read + "1" + refused));
    // Block 0's answer carries 05DC, 1500, and (1500 - 350) / 10 = 115, the same rule as the
    // Octopus page.
    assertEquals(115f, (Float) one.getApplication(0).get(CardProperty.BALANCE), 0.001f);
    // a card that does not answer polling gets neither application
    Card mute = read(StandInCard.parse("uid " + idm + "\ntech NfcF systemcode=8008 pmm=00\n"));
    // With no polling answers neither application exists, and EXCEPTION is set on the card.
    assertEquals("Unknown card", nameOf(mute));
    assertNotNull(mute.get(CardProperty.EXCEPTION));
  }

  @Test
  public void felicaFullReadDumpsEveryBlockOfAServiceAndTheLiteMemoryConfig() {
    String idm = "0102030405060708";
    // Shared opening of a read answer; each use completes it with further data bytes.
    String answer = " 1D07" + idm + "000001000000";
    // system 0003 only, no Lite: its one service, 090F, reads in all 256 blocks (it leaves after 300)
    Card read = read("uid " + idm + "\ntech NfcF systemcode=0003 pmm=00\nlost 300\n"
        + "0A0C" + idm + " 0D0D" + idm + "010003\n0600000300 1201" + idm + "0000000000000000\n"
        + "0C0A" + idm + "0100 0C0B" + idm + "0F09\n0C0A" + idm + "0200 0C0B" + idm + "FFFF\n"
        + "1006" + idm + "010F090180" + answer + "00".repeat(13) + "\n");
    // Under RAWDATA_NFCF, group 0's first subgroup is the system, and its first subgroup is the
    // service.
    ApduGroup system = ((CardData) read.get(CardProperty.RAWDATA_NFCF)).getGroup(0).getSubGroup(0);
    assertEquals("service 0x0F09", system.getSubGroup(0).getName());
    // 256 reads fit within the 300 commands before the card leaves.
    assertEquals(256, system.getSubGroup(0).getApduCount());
    // FeliCa Lite: block 0 and the memory configuration, through its read-only service 000B
    String lite = "1006" + idm + "010B000180";
    read = read("uid " + idm + "\ntech NfcF systemcode=88B4 pmm=00\n060088B400 1201" + idm
        + "0000000000000000\n" + lite + "00" + answer + "00".repeat(13) + "\n"
        + lite + "88" + answer + "01" + "00".repeat(12) + "\n");
    ApduGroup root = ((CardData) read.get(CardProperty.RAWDATA_NFCF)).getGroup(0);
    // The memory configuration is the last entry of the root group, written out as text that
    // includes NDEF support.
    assertTrue(root.getApdu(root.getApduCount() - 1).getText().contains("Ndef Support:true"));
  }

  @Test
  public void desfireFullReadGroupsItsExchanges() throws Exception {
    // a DESFire card without the transit application: the dump of its one application
    Card desfire = read(StandInCard.parse("uid 04010203040506\ntech NfcA sak=20 atqa=4403\n"
        + "tech IsoDep\n905A00000300000000 9100\n906A000000 1122339100\n"
        + "905A00000311223300 9100\n90F500000101 0000EEEE0400009100\n"
        + "90BD0000070100000000000000 CAFE9100\n"));
    // RAWDATA_ISODEP holds the exchanges grouped under one root.
    CardData dump = desfire.get(CardProperty.RAWDATA_ISODEP);
    ApduGroup root = dump.getGroup(0);
    assertEquals(1, dump.getGroupCount());
    assertEquals("Desfire Root", root.getName());
    // Two subgroups: the application ID list and the one application found.
    assertEquals(2, root.getSubGroupCount());
    assertEquals("getApplicationIDs", root.getSubGroup(0).getName());
    ApduGroup app = root.getSubGroup(1);
    assertEquals("Application: 112233", app.getName());
    boolean dataRead = false;
    for (int i = 0; i < app.getApduCount(); i++) {
      // The |= keeps the flag once any exchange matches, so the loop checks that the read-data
      // answer appears anywhere in the application group.
      dataRead |= app.getApdu(i).getPayloadHex().equals("CAFE9100");
    }
    assertTrue(dataRead);
  }

  // ---- helpers ----

  /** Starts the app, reaches the main screen with a first card, then taps the given card file. */
  private static Activity tapOnMainScreen(String file) throws Exception {
    Phone phone = Phone.launch();
    // A plain NfcA card first brings up the main screen, so the card under test is tapped there.
    phone.tap(StandInCard.parse("uid 04A1B2C3\ntech NfcA sak=00 atqa=0400"));
    StandInCard card = StandInCard.load(Paths.get("stubs/cards", file));
    phone.tap(card);
    // The shown raw id must equal the tag's id in hex, proving the page belongs to the new card
    // and not the first one.
    assertEquals(hex(card.toTag().getId()), shownId(phone.front()));
    return phone.front();
  }

  private static String shownId(Activity activity) throws Exception {
    // Null unless the front activity is ActivityMain with a CardFragment at index 0.
    Fragment page = activity instanceof ActivityMain
        ? activity.getFragmentManager().findFragmentByTag("Fragment_0") : null;
    return page instanceof CardFragment ? shownCard(activity, 0).getRawId() : null;
  }

  private static View page(Activity main, int index) {
    Fragment page = main.getFragmentManager().findFragmentByTag("Fragment_" + index);
    // Fails at once if the page is not a card page.
    assertTrue(page instanceof CardFragment);
    return page.getView();
  }

  private static Card shownCard(Activity main, int index) throws Exception {
    Fragment page = main.getFragmentManager().findFragmentByTag("Fragment_" + index);
    // getDeclaredField searches only the fragment's runtime class, so "card" must be declared
    // there.
    Field card = page.getClass().getDeclaredField("card");
    card.setAccessible(true);
    return (Card) card.get(page);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static Card read(StandInCard card) {
    return CardReader.readCard(card.toTag(), null);
  }

  private static Card read(String card) {
    return read(StandInCard.parse(card));
  }

  private static String nameOf(Card card) {
    // Requires exactly one application before taking its name.
    assertEquals(1, card.getApplicationCount());
    Application app = card.getApplication(0);
    return app.getString(CardProperty.APPNAME);
  }

  /**
   * A MIFARE Classic 1K (uid: the byte given, four times) whose sector 0 takes key A a0 and key B
   * b0 (null: refused), and sectors from to to take key (A and B).
   */
  private static String classic(String uid, int sector0, String a0, String b0, int from, int to,
      String key) {
    // Repeating the one-byte uid four times gives a four-byte id.
    String id = uid + uid + uid + uid;
    StringBuilder text = new StringBuilder("uid " + id + "\ntech NfcA sak=08 atqa=0400\n"
        + "tech MifareClassic\n");
    if (a0 != null) {
      // An authentication line: 60 for key A or 61 for key B, the block in hex, the id and the
      // key, with "-" as the answer.
      text.append(String.format("60%02X%s%s -\n", sector0, id, a0));
    }
    if (b0 != null) {
      text.append(String.format("61%02X%s%s -\n", sector0, id, b0));
    }
    for (int s = from; s <= to; s++) {
      // Block s * 4 is the first block of sector s, sector 9 giving 24; keys A and B both get the
      // same value.
      text.append(String.format("60%02X%s%s -\n61%02X%s%s -\n", s * 4, id, key, s * 4, id, key));
    }
    return text.toString();
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      // %02X formats a negative byte as unsigned, so (byte) 0xA1 gives "A1".
      text.append(String.format("%02X", b));
    }
    return text.toString();
  }
}
