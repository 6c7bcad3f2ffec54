/*
 * Parses a city union application record: the application id in bytes 2 and 3 picks the card and
 * city names and is appended to the stored APPID text. The serial, version and validity dates come
 * from fixed offsets. applySummary labels the application with its type, the bus card kind and its
 * currency.
 */
package me.lanlalin.ppme.nfc.b.regional;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.bean.CityInfo;
import me.lanlalin.ppme.nfc.felica.iso.ApduResponse;
import me.lanlalin.ppme.util.BytesUtils;

final class CityUnionParser extends BaseParser {

    private CardEnums.AppType cardType = CardEnums.AppType.CITYUNION;

    @Override
    protected CardEnums.AppType getCardType() {
        return cardType;
    }

    @Override
    protected byte[] getAid() {
        return new byte[] {
                (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, (byte) 0x86, (byte) 0x98,
                0x07, 0x01 };
    }

    @Override
    protected void applyRecord(Application application,
                               ApduResponse response, int serialLen, boolean isSfi1) {
        // 0x1e is 30 bytes, which is enough for the date bytes up to index 27.
        if (response.isSuccess() && response.size() >= 0x1e) {
            byte[] input = response.getBytes();
            // Bytes 0x20 0x00 at positions 2 and 3 switch the serial output to intToBcdString.
            boolean isCompat = (input[2] == 0x20 && input[3] == 0x00);

            cardType = CardEnums.AppType.CITYUNION;

            // Lookup city
            String appId = String.format("%02x%02x", input[2], input[3]);
            // The key is lowercase hex of bytes 2 and 3, so 0x20 0x00 looks up "2000" and 0x1A
            // 0x0B looks up "1a0b".
            CityInfo cityInfo = CityInfo.findCity(appId);
            if (cityInfo != null) {
                application.put(CardEnums.CardProperty.APPNAME, cityInfo.cardName);
                application.put(CardEnums.CardProperty.CITY, cityInfo.cityName);
            }

            // Append next appId
            appId = application.getString(CardEnums.CardProperty.APPID) + appId;
            application.put(CardEnums.CardProperty.APPID, appId);

            // Generate appserial
            String appSerial;
            // serialLen bytes are read so that they end at byte 19; outside the range 1 to 10, the
            // serial is the hex of bytes 10 to 19 instead.
            if (serialLen >= 1 && serialLen <= 10) {
                int serial = BytesUtils.bytesToIntRange(input, 20 - serialLen,
                        serialLen);
                if (isCompat) {
                    appSerial = BytesUtils.intToBcdString(serial);
                } else {
                    // The mask reads the int as unsigned, so -1 prints as 4294967295.
                    appSerial = String.format("%d", serial & 0xFFFFFFFFL);
                }
            } else {
                appSerial = BytesUtils.bytesToHexRange(input, 10, 10);
            }
            application.put(CardEnums.CardProperty.SERIAL, appSerial);

            // Generate appversion
            if (input[9] != 0) {
                // String.valueOf on a byte is signed, so values above 0x7F print as negative
                // numbers.
                application.put(CardEnums.CardProperty.VERSION, String.valueOf(input[9]));
            }

            // Generate appdate
            application
                    .put(CardEnums.CardProperty.DATE, String.format(
                            "%02X%02X.%02X.%02X - %02X%02X.%02X.%02X",
                            input[20], input[21], input[22], input[23],
                            input[24], input[25], input[26], input[27]));
        }
    }

    @Override
    protected void applySummary(Application application) {
        application.put(CardEnums.CardProperty.ID, getCardType());
        application.put(CardEnums.CardProperty.APPTYPE, CardEnums.CardType.BUS.ordinal());
        application.put(CardEnums.CardProperty.CURRENCY, getCurrency());
    }

}
