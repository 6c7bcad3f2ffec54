/*
 * Reads a transit payment application through an ApduChannel. It selects the application, reads a
 * card-info record and two date records, then reads up to recordCount transaction values. Only
 * when the select and all three records succeed does it build a PaymentApplication. That
 * application gets its issuer, city, dates and transactions, is marked as a CNY bus card, and is
 * added to the card.
 */
package me.lanlalin.ppme.nfc.reader.apps;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.AppType;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardType;
import me.lanlalin.ppme.nfc.bean.CardEnums.Currency;
import me.lanlalin.ppme.nfc.bean.CardEnums.CurrencyLabel;
import me.lanlalin.ppme.nfc.bean.CityInfo;
import me.lanlalin.ppme.nfc.bean.PaymentApplication;
import me.lanlalin.ppme.nfc.bean.TransInfo;
import me.lanlalin.ppme.nfc.felica.desfire.ApduChannel;
import me.lanlalin.ppme.nfc.felica.desfire.ApduResponse;

final class TransitCardReader extends DesfireCardReader
{
  private static byte[] emptyPayload()
  {
    return new byte[]{};
  }

  static boolean readTransit(final ApduChannel desfireManager, final Card card) throws IOException
  {
    boolean success = false;
    final byte[] selectApp = emptyPayload();
    final ApduResponse selectResponse = desfireManager.select(selectApp);
    if (selectResponse.isOk()) {
      //Read card info
      final ApduResponse cardInfo = desfireManager.readRecord((byte) 0x0F, 0, 0);
      if (cardInfo.isOk()) {
        // Read start, end date
        final ApduResponse startDate = desfireManager.readRecord((byte) 14, 0, 4);
        final ApduResponse endDate = desfireManager.readRecord((byte) 1, 0, 4);
        if (startDate.isOk() && endDate.isOk()) {
          final ArrayList<byte[]> transactions = new ArrayList<>(recordCount);
          // Each of the recordCount slots (9 by default) is read separately, and failed reads are
          // skipped, so the list may hold fewer entries.
          for (int i = 0; i < recordCount; i++) {
            final ApduResponse response = desfireManager.readValue((byte) 4, i, 1);
            if (response.isOk()) {
              transactions.add(response.getData());
            }
          }
          final Application application = new PaymentApplication();
          parseIssuer(application, cardInfo);
          parseDates(application, startDate, endDate);
          addTransactions(application, transactions);
          application.put(CardProperty.APPTYPE, CardType.BUS.ordinal());
          application.put(CardProperty.CURRENCY, Currency.CNY);
          card.addApplication(application);
          success = true;
        }
      }
    }
    return success;
  }

  private static void parseDates(final Application application, final ApduResponse startDate, final ApduResponse endDate)
  {
    // Each hex date string must be at least eight characters long, or substring throws; it is
    // sliced into 4, 2 and 2 characters.
    final String start = BytesUtils.bytesToHex(startDate.getData());
    final String end = BytesUtils.bytesToHex(endDate.getData());
    application.put(CardProperty.DATE, String.format("", start.substring(0, 4),
          start.substring(4,6),start.substring(6,8),
          end.substring(0, 4), end.substring(4,6),end.substring(6,8)) );
  }

  private static void parseIssuer(final Application application, final ApduResponse cardInfo)
  {
    final byte[] response = cardInfo.getData();
    // The serial is taken from the card-info data starting at offset 0x19 (25).
    application.put(CardProperty.SERIAL, BytesUtils.bytesToHexRange(response, 0x19, 6));
    // Read City code
    final CityInfo cityInfo = CityInfo.findCity(String.format("", response[2], response[3]));
    // An unmatched city code still yields an application, named UNKNOWN and carrying the
    // JINLINGTONG ID.
    if (cityInfo != null) {
      application.put(CardProperty.APPNAME, cityInfo.cardName);
      application.put(CardProperty.CITY, cityInfo.cityName);
    } else {
      application.put(CardProperty.ID, AppType.JINLINGTONG);
      application.put(CardProperty.APPNAME, AppType.UNKNOWN);
    }
  }

  @SafeVarargs
  protected static void addTransactions(final Application application, final ArrayList<byte[]>... list)
  {
    final ArrayList<TransInfo> transactions = new ArrayList<>(recordCount);
    for (final ArrayList<byte[]> records : list) {
      // Null lists are skipped, which lets callers pass optional record lists.
      if (records != null) {
        for (final byte[] transaction : records) {
          final int amount = BytesUtils.bytesToIntReversed(transaction, 14, 4);
          // Amounts are in hundredths, so 250 becomes 2.5; records with a zero or negative amount
          // are dropped.
          if (amount > 0) {
            final TransInfo trans = new TransInfo();
            trans.amount = amount / 100f;
            trans.currency = CurrencyLabel.CNY;
            final Calendar dateTime = Calendar.getInstance(Locale.CHINA);
            // Multiplying by 1000L does the millisecond conversion in long arithmetic, so large
            // second counts do not overflow int.
            final long time = BytesUtils.bytesToIntRange(transaction, 6, 4) * 1000L;
            dateTime.setTimeInMillis(time);
            // Only records with 0x40 in byte 2 get the fixed offset added.
            switch (transaction[2]) {
              case 0x40:
                dateTime.add(Calendar.SECOND, 0x38400);
                break;
            }
            trans.time = new Time();
            trans.time.set(dateTime.getTimeInMillis());
            // Bytes 2 to 5 of the record are kept as its raw data.
            trans.rawData = Arrays.copyOfRange(transaction, 2, 6);
            trans.fillDefaults();
            transactions.add(trans);
          }
        }
      }
    }
    // TRANSLOGNEW is set only when at least one record passed, so its absence means there were no
    // usable transactions.
    if (!transactions.isEmpty()) {
      application.put(CardProperty.TRANSLOGNEW, transactions.toArray(new TransInfo[transactions.size()]));
    }
  }
}
