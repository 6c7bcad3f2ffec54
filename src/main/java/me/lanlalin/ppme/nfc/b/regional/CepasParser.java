/*
 * Reads a stored-value purse card: readCard sends one select command and one purse read, and that
 * single response supplies the balance, the card number and a block of purse details.
 * applyTransactions parses those details, then reads one log for each record counted in byte 40
 * and turns each log into a TransInfo whose amount comes from the autoload text. Hex strings are
 * cut at fixed character offsets, two per byte. Helper methods format amounts as dollar strings,
 * dates from fixed offsets and status bits as words, and applyTransactions parses the formatted
 * date-time back into a Time.
 */
package me.lanlalin.ppme.nfc.b.regional;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.bean.CardDetails;
import me.lanlalin.ppme.nfc.bean.TransInfo;
import me.lanlalin.ppme.nfc.bean.TransactionDetail;
import me.lanlalin.ppme.nfc.felica.iso.ApduChannel;
import me.lanlalin.ppme.nfc.felica.iso.ApduResponse;
import me.lanlalin.ppme.util.BytesUtils;

final class CepasParser extends BaseParser {

    /**
     * A complete command rather than a bare AID: getAid returns it and readCard sends it unchanged
     * through sendApdu.
     */
    byte[] selectCepasCommand = new byte[]{ 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x40, 0x00};
    /**
     * Its response feeds the balance, the card number and the details, and the details need at
     * least 62 bytes.
     */
    byte[] getBalanceCommand = new byte[]{(byte) 0x90, 0x32, 0x03, 0x00, 0x00, 0x5F};
    byte[] readDetailsCommand = new byte[]{(byte) 0x90, 0x32, 0x03, 0x00, 0x01, 0x00, 0x10};

    @Override
    protected CardEnums.AppType getCardType() {
        return CardEnums.AppType.CEPASS;
    }

    @Override
    protected byte[] getAid() {
        return this.selectCepasCommand;
    }

    @Override
    protected ReadAction readCard(ApduChannel channel, Card card)
            throws IOException {
        ReadAction action = ReadAction.GONEXT;
        // Only a successful select leads to the purse read; otherwise GONEXT lets the next parser
        // try.
        ApduResponse apduResponseInfo = channel.sendApdu(getAid());
        if (apduResponseInfo.isSuccess()) {
            ApduResponse cardInfo = channel.sendNativeCommand(getBalanceCommand);
            Log.d("CEPASS", "cardInfo = " + cardInfo);
            Application application = createApplication();
            applyBalance(application, cardInfo);
            applyCardNo(application, cardInfo);
            // A response of 5 to 61 bytes still yields a balance, but applyTransactions then only
            // logs a warning.
            applyTransactions(application, channel, cardInfo);
            applySummary(application);
            card.addApplication(application);
            action = ReadAction.STOP;
        }
        return action;
    }

    @Override
    protected void applyBalance(Application application, ApduResponse response) {
        // Five bytes are the minimum because the balance spans bytes 2 to 4.
        if (response.isSuccess() && response.size() >= 5) {
            float balance = parseBalance(response);
            application.put(CardEnums.CardProperty.BALANCE, balance);
        }
    }

    /**
     * Parses the balance from the purse response.
     * @param response the purse response
     * @return float value of the balance
     */
    private float parseBalance(ApduResponse response) {
        byte[] data = response.getBytes();
        // Three bytes from offset 2 form the balance in cents; parseCardDetails reads the same
        // bytes as hex characters 4 to 9.
        int	intBalance = BytesUtils.bytesToIntRange(data, 2, 3);
        Log.d("CEPASS","parseBalance2= " + intBalance);
        // a signed 24-bit value
        if (intBalance > 0x7FFFFF) {
            // For example, a raw 0xFFFF9C (16777116) exceeds 0x7FFFFF, becomes -100 and returns
            // -1.0.
            intBalance -= 0x1000000;
        }

        return intBalance / 100.0f;
    }

    /**
     * Puts the card number, hex characters 16 to 31 of the response, as serial.
     */
    private void applyCardNo(Application application, ApduResponse response) {
        String strVal = null;
        // With 16 bytes or more, the hex text covers characters 16 to 31, which are bytes 8 to 15.
        if (response != null && response.isSuccess() && response.size() >= 16) {
            strVal = response.toString().substring(16, 32);
            Log.d("CEPASS", "parseCardNo= " + strVal);
            if (!TextUtils.isEmpty(strVal) && strVal.length() == 16) {
                application.put(CardEnums.CardProperty.SERIAL, strVal);
            }
        }
    }

    private boolean isNumeric(String str){
        // The pattern allows zero digits, so it also matches the empty string.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    private void applyTransactions(Application application, ApduChannel channel, ApduResponse cardDetailsResponse) {
        // 62 bytes is the least that covers the user data that parseCardDetails copies from bytes
        // 54 to 61.
        if (cardDetailsResponse!=null && cardDetailsResponse.size() >= 62) {
            CardDetails cardDetails = new CardDetails();
            byte[] input =  cardDetailsResponse.getBytes();
            parseCardDetails(input, cardDetails);
            // New records are appended after a copy of the inherited transInfos list.
            ArrayList<TransInfo> records = new ArrayList<TransInfo>(transInfos);
            // pageIndex comes from a signed byte, so a raw value of 0x80 or more is negative and
            // no logs are read.
            if(cardDetails.pageIndex>0) {
                cardDetails.records = new TransactionDetail[cardDetails.pageIndex];
                Log.d("CEPASS","cardDetails.HistoryRecordNum= " + cardDetails.pageIndex);
                for (int i = 0; i < cardDetails.pageIndex; i++) {
                    cardDetails.records[i] = new TransactionDetail();
                    ApduResponse transResponse = null;
                    // A failed log read is skipped, and its slot in cardDetails.records keeps an
                    // empty TransactionDetail.
                    try {
                        transResponse = channel.readLog(i);
                    } catch (IOException e) {
                    }
                    if (transResponse != null && transResponse.isSuccess()) {
                        byte[] data = transResponse.getBytes();
                        Log.d("CEPASS","Log no." + i + " and return is: " + bytesToHex(data));

                        if (data.length < 16) {
                            Log.e("CEPASS", "txn log length not correct");
                        }

                        // Bytes 8 to 15 of the log are its user data, from which parseTransaction
                        // takes the station text and the autoload bit.
                        byte[] userData = new byte[8];
                        for (int j = 0; j < userData.length; j++) {
                            userData[j] = data[j + 8];
                        }
                        // parseTransaction reads only the first 16 hex characters, bytes 0 to 7,
                        // which hold the type, amount and time.
                        String trxString = bytesToHex(data);
                        Log.d("CEPASS","transaction string is: "+ trxString);

                        parseTransaction(trxString, userData, cardDetails.getCity(), cardDetails.records[i]);

                        String type = cardDetails.records[i].getType();
                        String autoloadAmount = cardDetails.records[i].getAutoloadAmount();
                        String dateTime = cardDetails.records[i].getDateTime();
                        String station = cardDetails.records[i].getStation();
                        String amount = cardDetails.records[i].getAmount();

                        TransInfo record = new TransInfo();
                        record.type = CardEnums.AccountLabel.CZ;
                        float money = 0.0f;
                        // The autoload text, such as " $5.00", is read without its currency sign and separators.
                        if (!TextUtils.isEmpty(autoloadAmount) && !autoloadAmount.endsWith("N.A.") && isNumeric(autoloadAmount.replaceAll("[-$,. ]", ""))) {
                            // Only $, commas and spaces are removed here, so " $5.00" parses as
                            // 5.0 and "-$1.00" as -1.0, while "N.A." fails the earlier checks and
                            // leaves 0.
                            money = Float.valueOf(autoloadAmount.replaceAll("[$, ]", ""));
                        }
                        record.amount = money;
                        record.currency = CardEnums.CurrencyLabel.CNY;
                        // formatDateTime produces dd/MM/yyyy HH:mm:ss, which is 19 characters; the
                        // seconds are dropped and the month is made zero-based for Time.set.
                        if (!TextUtils.isEmpty(dateTime) && dateTime.length() == 19) {
                            int year = Integer.valueOf(dateTime.substring(6, 10));
                            int month = Integer.valueOf(dateTime.substring(3, 5));
                            int day = Integer.valueOf(dateTime.substring(0, 2));

                            int hour = Integer.valueOf(dateTime.substring(11, 13));
                            int minute = Integer.valueOf(dateTime.substring(14, 16));
                            record.time = new Time();
                            record.time.set(0, minute, hour, day, month-1, year);
                        }
                        record.fillDefaults();
                        records.add(record);
                    }
                }
            }

            if (!records.isEmpty() && records.size() > 0) {
                application.put(CardEnums.CardProperty.TRANSLOGNEW, records.toArray(new TransInfo[records.size()]));
            }
        } else {
            Log.w("CEPASS", "parseTmp wrong ");
        }
    }

    private String bytesToHex(byte[] data) {
        return BytesUtils.bytesToHex(data);
    }

    private void parseCardDetails(byte[] raw, CardDetails cardDetails) {
        // Each byte becomes two hex characters, so character offset 2n is byte n: the balance at
        // characters 4 to 9 is bytes 2 to 4, and the CAN at characters 16 to 31 is bytes 8 to 15.
        String stringVal = bytesToHex(raw);

        // Values are stored by field: code and count hold the balance as text and as cents,
        // startDate the expiry, region the autoload status, endDate the purse status, city the
        // autoload amount and station the card profile.
        String stringVal_Long = stringVal.substring(4, 10);
        long longVal_Long = Long.parseLong(stringVal.substring(4, 10), 16);

        //- CAN (Card Application Number)
        cardDetails.name = stringVal.substring(16, 32);
        Log.d("CEPASS","cardDetails.can= " + cardDetails.name);

        //- Purse balance
        cardDetails.code = formatAmount(stringVal.substring(4, 10), "");
        Log.d("CEPASS","cardDetails.purseBalance= " + cardDetails.code);

        cardDetails.count =parseAmount(stringVal.substring(4, 10), "");
        Log.d("CEPASS","cardDetails.intPurseBalance= " + cardDetails.count);

        //- Purse expiry date
        cardDetails.startDate = formatDate(stringVal.substring(48, 52));
        Log.d("CEPASS","cardDetails.expiryDate= " + cardDetails.startDate);

        // Byte 1 is a status byte whose low bits getAutoloadStatus, getStatus and
        // formatAutoloadAmount each test.
        cardDetails.region = getAutoloadStatus(stringVal.substring(2, 4));
        Log.d("CEPASS","cardDetails.autoloadStatus= " + cardDetails.region);

        //-Status/Not Enable
        cardDetails.endDate = getStatus(stringVal.substring(2, 4));
        Log.d("CEPASS","cardDetails.status= " + cardDetails.endDate);

        //   Auto reload amount
        cardDetails.city = formatAutoloadAmount(stringVal.substring(2, 4), stringVal.substring(10, 16));
        Log.d("CEPASS","cardDetails.auloloadAmount= " + cardDetails.city);

        //   CardProfile
        cardDetails.station = getCardProfile(stringVal.substring(132, 134));
        Log.d("CEPASS","cardDetails.cardProfile= " + cardDetails.station);

        //最后一次交易记录
        String transactionString = stringVal.substring(92, 108);
        Log.d("CEPASS", "last txn string= " + transactionString);

        //最后一次交易的数据
        byte[] user_data = new byte[8];
        for (int j = 0; j < user_data.length; j++) {
            user_data[j] = raw[j + 54];
        }
        // The last transaction is parsed into header, with cardDetails.getCity() passed as its
        // autoload text.
        parseTransaction(transactionString, user_data, cardDetails.getCity(), cardDetails.header);

        // raw[40] is the number of history logs that applyTransactions reads.
        cardDetails.pageIndex = raw[40];

    }

    private void parseTransaction(String transactionString, byte[] user_data, String autoloadAmount, TransactionDetail trxInfo) {
        String tmpString = "00000000";

        // A record whose first eight hex characters are zeros counts as empty and leaves every
        // field of trxInfo untouched.
        if (!transactionString.startsWith(tmpString)) {
            //Type
            tmpString = transactionString.substring(0, 2);
            trxInfo.type = describeTransactionType(tmpString);

            //Amount
            trxInfo.amount = formatAmount(transactionString.substring(2, 8), tmpString);

            //DateTime
            trxInfo.dateTime = formatDateTime(transactionString.substring(8, 16));

            //Station
            trxInfo.station = decodeAscii(user_data);

            //AutoLoadInd
            if((byte)(user_data[7] & 0x01) == 0x01)
            {
                trxInfo.autoloadAmount = autoloadAmount;
                Log.d("CEPASS","autoload amount is= " + trxInfo.autoloadAmount);
            }
            else
            {
                trxInfo.autoloadAmount = "$0.00";
            }

            // tmpString now holds the two-character type code, so these tests match codes 07 and
            // 09 and replace the ASCII station text with a gantry id.
            if( tmpString.endsWith("07"))
            {
                trxInfo.station = getGantryId(user_data);
            }
            else if( tmpString.endsWith("09"))
            {
                trxInfo.station = getCarParkGantryId(user_data);
            }
        }
        else
        {
            Log.e("CEPASS", "wronng txn record data");
        }
    }

    /**
     * Only the last two characters are compared, and unknown codes come back unchanged, so "A1"
     * stays "A1".
     */
    private String describeTransactionType(String typeCode) {
        if( typeCode.endsWith("A0"))
        {
            typeCode = "Retail Payment";
        }
        else if( typeCode.endsWith("F0"))
        {
            typeCode = "Miscellaneous";
        }
        else if( typeCode.endsWith("87"))
        {
            typeCode = "Bus Refund with AL Disable";
        }
        else if( typeCode.endsWith("86"))
        {
            typeCode = "Bus Payment with AL Disable";
        }
        else if( typeCode.endsWith("85"))
        {
            typeCode = "Rail Payment with AL Disable";
        }
        else if( typeCode.endsWith("84"))
        {
            typeCode = "Purse and AL Disable";
        }
        else if( typeCode.endsWith("83"))
        {
            typeCode = "AL Disable";
        }
        else if( typeCode.endsWith("76"))
        {
            typeCode = "Bus Refund";
        }
        else if( typeCode.endsWith("75"))
        {
            typeCode = "Add Value";
        }
        else if( typeCode.endsWith("66"))
        {
            typeCode = "Cash back";
        }
        else if( typeCode.endsWith("3B"))
        {
            typeCode = "VEP Payment";
        }
        else if( typeCode.endsWith("32"))
        {
            typeCode = "EZL Debit";
        }
        else if( typeCode.endsWith("31"))
        {
            typeCode = "Bus Payment";
        }
        else if( typeCode.endsWith("30"))
        {
            typeCode = "Rail Payment";
        }
        else if( typeCode.endsWith("11"))
        {
            typeCode = "Purse Disable";
        }
        else if( typeCode.endsWith("09"))
        {
            typeCode = "EPS TBC (Time Based Charging)";
        }
        else if( typeCode.endsWith("08"))
        {
            typeCode = "ERP DBC (Distance Based Charging)";
        }
        else if( typeCode.endsWith("07"))
        {
            typeCode = "ERP CBC (Congestion Based Charging)";
        }

        return typeCode;
    }

    /**
     * Turns six hex digits of cents into a dollar string: types F0, 11 and 83 give "N.A.", a
     * leading '0' means a positive value, and any other first character is read as a negative
     * 24-bit value.
     */
    public String formatAmount(String longString, String transactionType) {
        String formattedString;
        if( transactionType.startsWith("F0"))
        {
            formattedString ="N.A.";
        }
        else if( transactionType.startsWith("11"))
        {
            formattedString ="N.A.";
        }
        else if( transactionType.startsWith("83"))
        {
            formattedString ="N.A.";
        }
        else if( longString.startsWith("0"))
        {
            // skip leading zeros
            int i;
            // The loop stops at the last character, so "000000" keeps "0" and yields " $0.00".
            for(i = 0; i < longString.length()-1; i++)
            {
                if(!longString.substring(i).startsWith("0")){
                    break;
                }
            }
            int n = Integer.parseInt(longString.substring(i), 16);
            // For "0004E2" the digits left are "4E2" = 1250 cents, which format as "12.5" and are
            // padded to " $12.50".
            formattedString =" $" + padCents((new DecimalFormat("###,###,###.##")).format(n * 0.01));
        }
        else
        {
            long total = 0;
            // negative 24-bit value
            total = Long.parseLong("FFFFFF", 16) - Long.parseLong(longString, 16) + 1L;
            formattedString ="-$" + padCents((new DecimalFormat("###,###,###.##")).format(total * 0.01));
        }
        return formattedString;
    }

    /**
     * Uses the same branches as formatAmount but returns whole cents; the branch for a first
     * character other than '0' returns 0xFFFFFF minus the value plus one, for example 100 for
     * "FFFF9C".
     */
    public int parseAmount(String longString, String transactionType) {
        int total = 0;
        if( transactionType.startsWith("F0"))
        {
            total = 0;
        }
        else if( transactionType.startsWith("11"))
        {
            total = 0;
        }
        else if( transactionType.startsWith("83"))
        {
            total = 0;
        }
        else if( longString.startsWith("0"))
        {
            // skip leading zeros
            int i;
            for(i = 0; i < longString.length() - 1; i++)
            {
                if(!longString.substring(i).startsWith("0")){
                    break;
                }
            }
            total = Integer.parseInt(longString.substring(i), 16);
        }
        else
        {
            long n = 0;
            // negative 24-bit value
            n = Long.parseLong("FFFFFF", 16) - Long.parseLong(longString, 16) + 1L;
            padCents((new DecimalFormat("###,###,###.##")).format(n * 0.01));
            total = (int)n;
        }
        return total;
    }

    /**
     * Pads DecimalFormat output to two decimals: "5" becomes "5.00" and "12.5" becomes "12.50",
     * and two existing decimals are kept.
     */
    private String padCents(String number){
        int i = number.indexOf(".");
        if(i<0){
            number += ".00";
        } else if(i == number.length()-2){
            number += "0";
        }
        return number;
    }

    /**
     * Reads eight hex digits as seconds, adds a fixed offset of 788918400 seconds, subtracts eight
     * hours and formats the result in the default time zone; the dd/MM/yyyy HH:mm:ss layout gives
     * the 19 characters that applyTransactions expects.
     */
    public String formatDateTime(String dateCode) {
        //(28800=8*60*60)
        long n = (Long.parseLong(dateCode, 16) + 788918400 - 28800)*1000;
        Date dt=new Date();
        dt.setTime(n);
        return (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(dt);
    }

    public String formatDate(String dateCode) {
        // Four hex digits count days after a fixed offset of 9131 days; Long.parseLong makes the
        // whole product a long, so the milliseconds do not wrap at int range.
        long n = (Long.parseLong(dateCode, 16) + 9131) * 3600 *24*1000;
        Date dt=new Date();
        dt.setTime(n);
        return (new SimpleDateFormat("dd/MM/yyyy")).format(dt);
    }

    public String decodeAscii(byte[] data) {
        String stringVal;
        try {
            // Any exception yields empty text instead of failing the parse.
            stringVal = new String(data, "ascii");
        }
        catch (Exception e){
            e.printStackTrace();
            stringVal ="";
        }

        return stringVal;
    }

    /**
     * Returns Auto load status
     */
    public String getAutoloadStatus(String dataString) {

        String stringVal;
        // Bit 0 clear gives N.A.; otherwise bit 1 chooses the word, so "03" gives Enabled and "01"
        // gives Not Enabled.
        byte byteVal = (byte) Integer.parseInt(dataString, 16);

        if ((byte)(byteVal & 0x01) == 0x00) {
            stringVal = "N.A."; /// Not Applicable
        } else {
            if ((byte)(byteVal & 0x02) == 0x00) {
                stringVal = "Not Enabled";
            } else {
                stringVal = "Enabled";
            }
        }

        return stringVal;
    }

    /**
     * Returns the purse status
     */
    public String getStatus(String dataString) {

        String stringVal;
        byte byteVal = (byte) Integer.parseInt(dataString, 16);

        // Only bit 0 counts here, so "03" and "01" both give Enabled.
        if ((byte)(byteVal & 0x01) == 0x00) {
            stringVal = "Not Enabled";
        } else {
            stringVal = "Enabled";
        }

        return stringVal;
    }

    /**
     * Returns the lower six bits of the given hex byte as a decimal string.
     */
    public String getCardProfile(String dataString) {
        byte byteVal = (byte) Integer.parseInt(dataString, 16);
        // upper two bits
        byte number = (byte)((byteVal >>> 6));
        number = (byte)(number & 0x03);

        // lower six bits
        byteVal = (byte)(byteVal & 0x3F);

        // For "C5" the byte is -59, masking leaves 5, and the result is "5".
        return Byte.toString(byteVal);
    }

    /**
     * Returns the formatted autoload amount, or "N.A." when either of the two lowest status bits is clear.
     */
    public String formatAutoloadAmount(String dataString, String autoloadString) {

        String stringVal;

        byte byteVal = (byte) Integer.parseInt(dataString, 16);

        // With status "03" and amount "0001F4" the result is " $5.00", while "01" or "02" gives
        // "N.A.".
        if ((byte)(byteVal & 0x01) == 0x00 ) {
            stringVal = "N.A.";
        } else if ((byte)(byteVal & 0x02) == 0x00) {
            stringVal = "N.A.";
        } else {
            stringVal = formatAmount(autoloadString, "");
        }

        return stringVal;

    }
    public String getGantryId(byte[] data) {

        String stringVal;
        byte[] userData = new byte[2];

        Log.i("CARD_DETAILS", "userData length is "+data.length);
        // Only an 8-byte user data block is accepted, and its bytes 4 and 5 become the hex id.
        if(data != null && data.length == 8){
            userData[0] = data[4];
            userData[1] = data[5];
            stringVal = "Gantry ID " + bytesToHex(userData);
        } else {
            stringVal = "";
        }

        return stringVal;
    }

    public String getCarParkGantryId(byte[] data) {

        String stringVal;
        byte[] userData = new byte[3];

        // Bytes 3 to 5 of an 8-byte user data block form the hex id, and other lengths give empty
        // text.
        if(data != null && data.length == 8) {
            userData[0] = data[3];
            userData[1] = data[4];
            userData[2] = data[5];
            stringVal = "Car Park Gantry ID " + bytesToHex(userData);
        } else {
            stringVal = "";
        }

        return stringVal;
    }

}
