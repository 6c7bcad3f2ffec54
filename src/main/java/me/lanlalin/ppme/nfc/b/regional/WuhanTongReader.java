/*
 * Reads one transit-card application over an ISO APDU channel and adds it to the Card. readCard
 * reads two binary files, a balance and the transaction records, then fills one Application
 * through the inherited helpers. The three property hooks give the app type, the city found by zip
 * prefix, and the name that readCard selects. The ReadAction it returns tells the caller whether
 * to stop, try the next reader, or reset first.
 */
package me.lanlalin.ppme.nfc.b.regional;

import java.io.IOException;
import java.util.ArrayList;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.AppType;
import me.lanlalin.ppme.nfc.bean.CityInfo;
import me.lanlalin.ppme.nfc.felica.iso.ApduChannel;
import me.lanlalin.ppme.nfc.felica.iso.ApduResponse;
import me.lanlalin.ppme.util.BytesUtils;

/** 武汉通 */
final class WuhanTongReader extends BaseParser {
    @Override
    protected AppType getCardType() {
        return AppType.WUHANTONG;
    }

    @Override
    protected CityInfo getAppInfo() {
        // Returns the first city entry whose ZipCode starts with "4300", or null if none matches.
        return CityInfo.findCity("4300");
    }

    @Override
    protected byte[] getAid() {
        return new byte[] { 'A', 'P', '1', '.', 'W', 'H', 'C', 'T', 'C', };        
    }

    @Override
    protected ReadAction readCard(ApduChannel ch, Card card) throws IOException {
        // If this first read fails the result is GONEXT with no reset; each later failure returns
        // RESETANDGONEXT.
        ApduResponse numberRsp = ch.readBinary(10);
        if (!numberRsp.isSuccess()) {
            return ReadAction.GONEXT;
        }

        ApduResponse dataRsp = ch.readBinary(5);
        if (!dataRsp.isSuccess()) {
            return ReadAction.RESETANDGONEXT;
        }

        ApduResponse balanceRsp = ch.getBalance(true);
        if (!ch.selectByName(getAid()).isSuccess()) {
            return ReadAction.RESETANDGONEXT;
        }

        // The balance is read before the select by name. If that early read failed, it is tried
        // once more after the select succeeds.
        if (!balanceRsp.isSuccess()) {
            balanceRsp = ch.getBalance(true);
        }
        ArrayList<ApduResponse> records = readRecords(ch, logSfi);
        Application app = createApplication();
        applyBalance(app, balanceRsp);
        fillCardInfo(app, numberRsp, dataRsp);
        applyTransactions(app, records);
        applySummary(app);
        card.addApplication(app);
        return ReadAction.STOP;
    }

    private void fillCardInfo(Application app, ApduResponse numberRsp,
            ApduResponse dataRsp) {
        // Both responses need at least 27 bytes. Otherwise serial, version and date stay unset,
        // but the balance and records are still applied.
        if (numberRsp.size() < 27 || dataRsp.size() < 27) {
            return;
        }
        byte[] data = dataRsp.getBytes();
        app.put(CardProperty.SERIAL, BytesUtils.bytesToHexRange(numberRsp.getBytes(), 0, 5));
        // data[24] is unsigned, so 0x0A prints "10" and 0x80 prints "128".
        app.put(CardProperty.VERSION, String.format("%02d", data[24] & 0xFF));
        // Each byte prints as its own two hex digits, so 0x15 shows as "15". Bytes 20–23 come
        // first, then " - ", then bytes 16–19.
        app.put(CardProperty.DATE, String.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X",
                data[20], data[21], data[22], data[23], data[16], data[17], data[18], data[19]));
    }
}
