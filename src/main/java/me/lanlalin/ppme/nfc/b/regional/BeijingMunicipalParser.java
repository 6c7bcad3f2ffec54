/*
 * Reads one card type by reading two binary files, selecting the purse directory, and then reading
 * the balance and the log records into a new Application on the Card. applyDetails turns the first
 * file into serial, version and validity dates, and the second into a usage count. Once the first
 * read succeeds, the result is RESETANDGONEXT whether or not the directory select works; otherwise
 * it is GONEXT.
 */
package me.lanlalin.ppme.nfc.b.regional;

import java.io.IOException;
import java.util.ArrayList;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.bean.CityInfo;
import me.lanlalin.ppme.nfc.felica.iso.ApduChannel;
import me.lanlalin.ppme.nfc.felica.iso.ApduResponse;
import me.lanlalin.ppme.util.BytesUtils;

final class BeijingMunicipalParser extends BaseParser {
    @Override
    protected CardEnums.AppType getCardType() {
        return CardEnums.AppType.BEIJINGMUNICIPAL;
    }

    @Override
    protected CityInfo getAppInfo() {
        return CityInfo.findCity("1000");
    }

    @Override
    protected ReadAction readCard(ApduChannel channel, Card card)
            throws IOException {
        ReadAction action = ReadAction.GONEXT;
        // Both binary files are read before purseDf is selected, and a failure here skips every
        // later step.
        ApduResponse ldirResponse = channel.readBinary(4);
        if (ldirResponse.isSuccess()) {
            ApduResponse ldtlResponse = channel.readBinary(5);
            ApduResponse directoryResponse = channel.selectById(purseDf);
            if (directoryResponse.isSuccess()) {
                ApduResponse balanceResponse = channel.getBalance(true);
                ArrayList<ApduResponse> records = readRecords(channel, logSfi);

                Application application = createApplication();
                applyBalance(application, balanceResponse);
                applyDetails(application, ldirResponse, ldtlResponse);
                applyTransactions(application, records);
                applySummary(application);
                card.addApplication(application);

                action = ReadAction.RESETANDGONEXT;
            } else {
                action = ReadAction.RESETANDGONEXT;
            }
        }
        return action;
    }

    private void applyDetails(Application application, ApduResponse ldirResponse, ApduResponse ldtlResponse) {
        // At least 32 bytes are needed because the date range reaches byte 31; a shorter response
        // leaves all details unset.
        if (ldirResponse.isSuccess() && ldirResponse.size() >= 32) {
            byte[] ldirData = ldirResponse.getBytes();
            application.put(CardEnums.CardProperty.SERIAL, BytesUtils.bytesToHexRange(ldirData, 0, 8));
            // Bytes 8 to 10 print as hex, so 01 02 03 gives "01.0203"; the date range prints bytes
            // 24 to 31 the same way.
            application.put(CardEnums.CardProperty.VERSION, String.format("%02X.%02X%02X", ldirData[8], ldirData[9], ldirData[10]));
            application.put(CardEnums.CardProperty.DATE, String.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X",
                    ldirData[24], ldirData[25], ldirData[26], ldirData[27],
                    ldirData[28], ldirData[29], ldirData[30], ldirData[31]));

            if (ldtlResponse != null && ldtlResponse.isSuccess() && ldtlResponse.size() > 4) {
                byte[] ldtlData = ldtlResponse.getBytes();
                // The count comes from bytes 1 to 4, and a nonzero byte 0 adds a trailing star, so
                // count 12 with flag 1 becomes "12*".
                int count = BytesUtils.bytesToIntRange(ldtlData, 1, 4);
                if (ldtlData[0] == 0) {
                    application.put(CardEnums.CardProperty.COUNT, String.format("%d", count));
                } else {
                    application.put(CardEnums.CardProperty.COUNT, String.format("%d*", count));
                }
            }
        }
    }

}
