/*
 * Turns a discovered NFC tag into a Card. It first records the tag's raw ID and technology list,
 * then runs the IsoDep, MIFARE Classic and FeliCa readers over the tag. A second, collecting pass
 * runs when the first pass leaves the card empty and collectEnabled is set. Progress goes to a
 * CardEventListener, with noOpListener standing in when none is given. After reading, any
 * exception is stored on the card, a hint and completeness flag are set, and a placeholder
 * identity application is added when the collecting pass ran.
 */
package me.lanlalin.ppme.nfc.reader;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import me.lanlalin.ppme.Logger;
import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.FormatUtils;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.IdentityApplication;
import me.lanlalin.ppme.nfc.bean.CardEnums.AppType;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardType;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadHint;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadStatus;

public final class CardReader
{
  /**
   * Shared listener used when readCard gets null, so callers may omit a listener.
   */
  public static final CardEventListener noOpListener = new NoOpListener();
  /**
   * Global switch for the second collecting pass; it also decides whether an incomplete card gets
   * the SMART or the COLLECT hint.
   */
  public static boolean collectEnabled = true;

  public static Card readCard(final Parcelable tagParcel, final CardEventListener listener)
  {
    final CardEventListener callback = listener == null ? noOpListener : listener;
    final Tag tag = (Tag) tagParcel;
    final Card card = new Card();
    // The tag must be non-null, because its ID and tech list are read here, outside the try block.
    recordTagInfo(tag, card);
    try {
      readTechnologies(ReadStatus.READING, tag, card, callback);
      // The collecting pass runs only if the reading pass stored nothing, and it reads with auth
      // set to true.
      if (card.isEmpty() && collectEnabled) {
        readTechnologies(ReadStatus.COLLECTING, tag, card, callback);
      }
    } catch (final Exception e) {
      if (e instanceof TagLostException) {
        card.put(CardProperty.HINT, ReadHint.TAGLOST);
      }
      card.put(CardProperty.EXCEPTION, Logger.getStackTraceString(e));
      callback.onEvent(ReadStatus.ERROR);
    }
    // Runs after errors too, so a TAGLOST hint set above leaves the card marked complete.
    updateHint(card, collectEnabled);
    addUnknownIdentity(card);
    return card;
  }

  private static void addUnknownIdentity(final Card card)
  {
    // 添加一个未知身份卡
    if (card.isAuthenticated()) {
      final Application app = new IdentityApplication();
      app.put(CardProperty.ID, AppType.UNKNOWN);
      app.put(CardProperty.APPNAME, AppType.UNKNOWN);
      app.put(CardProperty.APPTYPE, CardType.UNKNOWN.ordinal());
      app.put(CardProperty.SERIAL, card.getRawId());
      app.put(CardProperty.TECH, card.getReadableTech());
      app.put(CardProperty.HINT, ReadHint.SMART);
      card.addApplication(app);
    }
  }

  private static void updateHint(final Card card, final boolean auth)
  {
    // Either an ID from a reader or any hint, such as TAGLOST, counts as complete; otherwise the
    // added hint depends on auth.
    if (card.has(CardProperty.ID) || card.has(CardProperty.HINT)) {
      card.setComplete(true);
    } else {
      card.setComplete(false);
      if (auth) {
        card.put(CardProperty.HINT, ReadHint.SMART);
      } else {
        card.put(CardProperty.HINT, ReadHint.COLLECT);
      }
    }
  }

  private static void readTechnologies(
          final ReadStatus status, final Tag tag, final Card card, final CardEventListener callback)
          throws IOException
  {
    // IDLE is sent on every pass; the status event follows only for a non-null tag.
    callback.onEvent(ReadStatus.IDLE);
    // The pass status becomes the auth flag that is handed to each reader and stored on the card.
    final boolean auth = status == ReadStatus.COLLECTING;
    card.setAuthenticated(auth);
    if (tag != null) {
      callback.onEvent(status);
      final IsoDep isoDep = IsoDep.get(tag);
      Log.d("xxx,readCard","isodep="+isoDep);
      // Readers are not exclusive: each technology the tag exposes is read in turn into the same
      // card, and an IOException from one skips the ones after it.
      if (isoDep != null) {
        IsoDepReader.readCard(auth, card, isoDep);
      }
      final MifareClassic mifareClassic = MifareClassic.get(tag);
      Log.d("xxx,readCard","mifareClassic="+mifareClassic);
      if (mifareClassic != null) {
        MifareReader.readCard(auth, card, mifareClassic);
      }
      final NfcF nfcF = NfcF.get(tag);
      Log.d("xxx,readCard",""+nfcF);
      if (nfcF != null) {
        FelicaReader.readCard(auth, card, nfcF);
      }
    }
  }

  private static void recordTagInfo(final Tag tag, final Card card)
  {
    Log.d("xxx,readCard",""+BytesUtils.bytesToHex(tag.getId()));
    Log.d("xxx,readCard","tech1="+ FormatUtils.join(", ", tag.getTechList()));
    Log.d("xxx,readCard","tech2="+listReadableTech(tag.getTechList()));
    card.put(CardProperty.RAWDATA_ID, BytesUtils.bytesToHex(tag.getId()));
    card.put(CardProperty.RAWDATA_TECH, FormatUtils.join(", ", tag.getTechList()));
    card.put(CardProperty.READABLE_TECH, listReadableTech(tag.getTechList()));
  }

  /**
   * Known technology class names map to labels; names that match none are skipped, so the list can
   * be shorter than the input.
   */
  private static ArrayList<String> listReadableTech(final String[] techArray)
  {
    final ArrayList<String> list = new ArrayList<>();
    for (final String tech : techArray) {
      if (tech.equals(NfcA.class.getName())) {
        list.add("ISO/IEC 14443-3A(Type A)");
      } else if (tech.equals(NfcB.class.getName())) {
        list.add("");
      } else if (tech.equals(IsoDep.class.getName())) {
        list.add("");
      } else if (tech.equals(NfcF.class.getName())) {
        list.add("");
      } else if (tech.equals(NfcV.class.getName())) {
        list.add("");
      } else if (tech.equals(MifareClassic.class.getName())) {
        list.add("MIFARE  Classic");
      }
    }
    return list;
  }
}
