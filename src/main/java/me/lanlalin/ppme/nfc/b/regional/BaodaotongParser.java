/*
 * Reads one card type by selecting a directory and then the default application, then reading the
 * card id, the balance and the log records into a new Application that is added to the Card.
 * readCard drives this sequence. applySerial, applyBalance and the inherited apply methods each
 * fill properties from one response. parseBalance flips the sign bit of raw values beyond
 * ±1,000,000 and then divides by 100.
 */
package me.lanlalin.ppme.nfc.b.regional;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.bean.CityInfo;
import me.lanlalin.ppme.nfc.felica.iso.ApduChannel;
import me.lanlalin.ppme.nfc.felica.iso.ApduResponse;
import me.lanlalin.ppme.util.BytesUtils;

final class BaodaotongParser extends BaseParser {

    /**
     * Selected by name only when selecting mfId fails.
     */
    byte[] aid = new byte[] { 0x31, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31 };
    byte[] mfId = new byte[] { 0x3F, 0x00 };

    @Override
    protected CardEnums.AppType getCardType() {
        return CardEnums.AppType.BAODAOTONG;
    }

    @Override
    protected CityInfo getAppInfo() {
        return CityInfo.findCity("5700");
    }

    @Override
    protected byte[] getAid() {
        return aid;
    }

    @Override
    protected ReadAction readCard(ApduChannel channel, Card card)
            throws IOException {
        ReadAction action = ReadAction.GONEXT;

        ApduResponse fciResponse = channel.selectById(mfId);
        // The || short-circuits, so the name selection is sent only when the MF selection fails;
        // either success leads on to the default-application select.
        if (fciResponse.isSuccess() || channel.selectByName(getAid()).isSuccess()) {
            fciResponse = channel.selectDefaultApplication();
            if (fciResponse.isSuccess()) {
                ApduResponse cardIdResponse = channel.readCardId();
                ApduResponse balanceResponse = channel.getBalance(true);

                ArrayList<ApduResponse> records = readRecords(channel, logSfi);
                Application application = createApplication();
                applySerial(application, cardIdResponse);
                applyBalance(application, balanceResponse);
                applyTransactions(application, records);
                applySummary(application);
                card.addApplication(application);

                // STOP ends the search once this card has been read, while any failed select
                // returns GONEXT.
                action = ReadAction.STOP;
            } else {
                action = ReadAction.GONEXT;
            }
        } else {
            action = ReadAction.GONEXT;
        }
        return action;
    }

    @Override
    protected void applyBalance(Application application, ApduResponse response) {
        if (response.isSuccess() && response.size() >= 4) {
            float balance = parseBalance(response);
            application.put(CardEnums.CardProperty.BALANCE, balance);
        }
    }

    /**
     * Parses the card serial from the response text without its status word.
     */
    private void applySerial(Application application, ApduResponse response) {
        String strVal = null;
        if (response != null && response.isSuccess()) {
            strVal = response.toString().substring(0, response.toString().length() - 4);
        }
        // The text left after removing the status word must be exactly 20 characters; its first
        // character is dropped, which leaves a 19-character serial.
        if (!TextUtils.isEmpty(strVal) && strVal.length() == 20) {
            application.put(CardEnums.CardProperty.SERIAL, (strVal.substring(1, 20)));
        }
    }

    /**
     * Parses the balance from the response.
     * @param response the balance response
     * @return numerical value of the balance
     */
    private float parseBalance(ApduResponse response) {
        float value = 0.0f;

        if (response.isSuccess() && response.size() >= 4) {
            byte[] input = response.getBytes();
            int intBalance = BytesUtils.bytesToIntRange(input, 0, 4);
            // Subtracting 0x80000000 in int arithmetic flips the sign bit, so a raw 0x80000064
            // becomes 0x64 = 100 and the method returns 1.0.
            if (intBalance > 1000000 || intBalance < -1000000) {
                intBalance -= 0x80000000;
            }
            value = intBalance / 100.0f;
        }

        return value;
    }

}
