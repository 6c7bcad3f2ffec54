/*
 * Reads a DESFire card by wrapping IsoDep in an ApduChannel and running the transit reader.
 * Success depends only on whether the card holds anything afterwards, and a non-empty card is also
 * given the DESFIRE ID.
 */
package me.lanlalin.ppme.nfc.reader.apps;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardTech;
import me.lanlalin.ppme.nfc.felica.desfire.ApduChannel;

public class DesfireCardReader
{
  protected static int recordCount = 9;

  public static boolean readDesfire(final IsoDep isoDep, final Card card) throws IOException
  {
    boolean success = false;
    final ApduChannel desfireManager = new ApduChannel(isoDep);
    if (TransitCardReader.readTransit(desfireManager, card)) {
      // Succeeded!
    }
    if (!card.isEmpty()) {
      card.put(CardProperty.ID, CardTech.DESFIRE);
      success = true;
    }
    return success;
  }
}
