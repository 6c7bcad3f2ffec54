/*
 * Runs a fixed list of ISO-DEP card parsers over one APDU channel, letting each one add a payment
 * application to the Card. parse creates each class in PARSERS in order and acts on the ReadAction
 * it returns. The default readCard selects getAid, reads the public information file, the balance
 * and the purse log, then passes them through applyRecord, applyBalance, applyTransactions and
 * applySummary, which subclasses may override or reuse. Every apply step checks status and length
 * first, so a refused or short response only leaves that property unset.
 */
package me.lanlalin.ppme.nfc.b.regional;

import android.nfc.tech.IsoDep;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.bean.CityInfo;
import me.lanlalin.ppme.nfc.bean.PaymentApplication;
import me.lanlalin.ppme.nfc.bean.TransInfo;
import me.lanlalin.ppme.nfc.felica.iso.ApduChannel;
import me.lanlalin.ppme.nfc.felica.iso.ApduResponse;
import me.lanlalin.ppme.util.BytesUtils;

/**
 * Base of the PBOC style regional card parsers; parse runs them in turn on one channel.
 */
public abstract class BaseParser {

    /**
     * GONEXT leaves the current selection as it is; only RESETANDGONEXT reselects the MF before
     * the next parser runs.
     */
    protected enum ReadAction {
        /** not this card: try the next parser */
        GONEXT,
        /** reselect the MF, then try the next parser */
        RESETANDGONEXT,
        /** done */
        STOP
    }

    /**
     * The specific parsers come before Baodaotong, whose MF or PSE and DF 1001 most PBOC purses
     * answer.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends BaseParser>[] PARSERS = new Class[] {
        BeijingMunicipalParser.class,
        WuhanTongReader.class,
        CityUnionParser.class,
        BaodaotongParser.class,
        CepasParser.class
    };

    private static final byte[] MF = new byte[] { 0x3F, 0x00 };

    /** SFI of the PBOC purse log (23-byte records) */
    protected final int logSfi = 0x18;
    /** DF of the PBOC electronic purse */
    protected final byte[] purseDf = new byte[] { 0x10, 0x01 };
    /**
     * Held per instance, so each parser created by parse starts empty, while entries from repeated
     * applyTransactions calls on one instance accumulate.
     */
    protected final ArrayList<TransInfo> transInfos = new ArrayList<TransInfo>();

    /**
     * True when a parser finished the card, or at least one added an application.
     */
    public static boolean parse(IsoDep isoDep, Card card)
            throws IOException, InstantiationException, IllegalAccessException {
        // Taken before any parser runs; both the Baodaotong skip and the final result compare
        // against it.
        final int count = card.getApplicationCount();
        final ApduChannel channel = new ApduChannel(isoDep);
        for (Class<? extends BaseParser> c : PARSERS) {
            // Baodaotong would read the purse that a parser before it has read as another card
            if (c == BaodaotongParser.class && card.getApplicationCount() > count) {
                continue;
            }
            // newInstance needs an accessible no-argument constructor, otherwise parse throws
            // InstantiationException or IllegalAccessException.
            ReadAction action = c.newInstance().readCard(channel, card);
            if (action == ReadAction.STOP) {
                return true;
            }
            if (action == ReadAction.RESETANDGONEXT) {
                channel.selectById(MF);
            }
        }
        // Reached when no parser stopped: true only if some parser added an application, for
        // example 1 before and 2 now.
        return card.getApplicationCount() > count;
    }

    protected abstract CardEnums.AppType getCardType();

    /**
     * Card name and city for applySummary; null when the parser sets them itself.
     */
    protected CityInfo getAppInfo() {
        return null;
    }

    /**
     * The DF name selected by the default readCard; null for none.
     */
    protected byte[] getAid() {
        return null;
    }

    protected CardEnums.Currency getCurrency() {
        return CardEnums.Currency.CNY;
    }

    /**
     * Selects getAid(), then reads the public information file (SFI 0x15), the balance and the log.
     */
    protected ReadAction readCard(ApduChannel channel, Card card) throws IOException {
        // A refused select means another card; nothing has been read yet, so the next parser can
        // go on without a reset.
        if (!channel.selectByName(getAid()).isSuccess()) {
            return ReadAction.GONEXT;
        }

        // The three reads are sent whatever each one returns; the apply methods skip any that
        // failed, so the parser still returns STOP with a partial result.
        ApduResponse info = channel.readBinary(0x15);
        ApduResponse balance = channel.getBalance(true);
        ArrayList<ApduResponse> records = readRecords(channel, logSfi);

        Application application = createApplication();
        applyRecord(application, info, 4, false);
        applyBalance(application, balance);
        applyTransactions(application, records);
        applySummary(application);
        card.addApplication(application);
        return ReadAction.STOP;
    }

    /**
     * APPID is the hex of getAid().
     */
    protected Application createApplication() {
        return new PaymentApplication(getAid());
    }

    /**
     * The public information file: serial (the last serialLen bytes up to byte 19, in hex),
     * version (byte 9) and dates (bytes 20 to 27).
     */
    protected void applyRecord(Application application, ApduResponse response, int serialLen, boolean isSfi1) {
        // At least 28 bytes are needed to reach the dates. With serialLen 4 the serial is bytes 16
        // to 19, so 0x12 0x34 0x56 0x78 there gives 12345678. Each date prints its four bytes as
        // hex pairs in the pattern xxxx.xx.xx.
        if (response.isSuccess() && response.size() >= 28) {
            byte[] input = response.getBytes();
            application.put(CardEnums.CardProperty.SERIAL, BytesUtils.bytesToHexRange(input, 20 - serialLen, serialLen));
            // A zero version byte counts as absent, and no VERSION is put.
            if (input[9] != 0) {
                application.put(CardEnums.CardProperty.VERSION, String.valueOf(input[9]));
            }
            application.put(CardEnums.CardProperty.DATE, String.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X",
                    input[20], input[21], input[22], input[23], input[24], input[25], input[26], input[27]));
        }
    }

    /**
     * PBOC GET BALANCE: four bytes, in hundredths.
     */
    protected void applyBalance(Application application, ApduResponse response) {
        if (response.isSuccess() && response.size() >= 4) {
            // A raw value of 1234 becomes a BALANCE of 12.34.
            int balance = BytesUtils.bytesToIntRange(response.getBytes(), 0, 4);
            application.put(CardEnums.CardProperty.BALANCE, balance / 100.0f);
        }
    }

    /**
     * PBOC log records: amount (bytes 5 to 8, in hundredths), type (byte 9: 01 and 02 are loads,
     * the others payments, shown negative), terminal (bytes 10 to 15) and BCD date and time (bytes
     * 16 to 22). They are added to transInfos, which goes under TRANSLOGNEW.
     */
    protected void applyTransactions(Application application, ArrayList<ApduResponse> records) {
        for (ApduResponse record : records) {
            // Refused records, or ones shorter than the 23-byte layout, are skipped without ending
            // the loop.
            if (!record.isSuccess() || record.size() < 23) {
                continue;
            }
            byte[] log = record.getBytes();
            TransInfo info = new TransInfo();
            float amount = BytesUtils.bytesToIntRange(log, 5, 4) / 100.0f;
            // Only loads get type CZ; payments keep whatever type TransInfo gives them and carry a
            // negative amount, so 250 hundredths spent becomes -2.5.
            if (log[9] == 0x01 || log[9] == 0x02) {
                info.type = CardEnums.AccountLabel.CZ;
                info.amount = amount;
            } else {
                info.amount = -amount;
            }
            info.currency = CardEnums.CurrencyLabel.CNY;
            info.rawData = Arrays.copyOfRange(log, 10, 16);
            info.time = new Time();
            // Time.set takes second, minute, hour, day, month and year: bytes 22 down to 18 are
            // BCD seconds through month, the minus one makes the month zero-based, and bytes 16
            // and 17 form a four-digit BCD year.
            info.time.set(BytesUtils.bcdToInt(log[22]), BytesUtils.bcdToInt(log[21]), BytesUtils.bcdToInt(log[20]),
                    BytesUtils.bcdToInt(log[19]), BytesUtils.bcdToInt(log[18]) - 1, BytesUtils.bcdRangeToInt(log, 16, 2));
            info.fillDefaults();
            transInfos.add(info);
        }
        // Put only when there is at least one entry, and it then holds all of transInfos, not just
        // this call's records.
        if (!transInfos.isEmpty()) {
            application.put(CardEnums.CardProperty.TRANSLOGNEW, transInfos.toArray(new TransInfo[transInfos.size()]));
        }
    }

    /**
     * ID, APPNAME and CITY (from getAppInfo, else APPNAME is the card type), APPTYPE BUS and CURRENCY.
     */
    protected void applySummary(Application application) {
        application.put(CardEnums.CardProperty.ID, getCardType());
        CityInfo info = getAppInfo();
        if (info != null) {
            application.put(CardEnums.CardProperty.APPNAME, info.cardName);
            application.put(CardEnums.CardProperty.CITY, info.cityName);
        } else {
            application.put(CardEnums.CardProperty.APPNAME, getCardType());
        }
        application.put(CardEnums.CardProperty.APPTYPE, CardEnums.CardType.BUS.ordinal());
        application.put(CardEnums.CardProperty.CURRENCY, getCurrency());
    }

    /**
     * Records 1, 2, ... of the file sfi, up to the first that the card refuses.
     */
    protected ArrayList<ApduResponse> readRecords(ApduChannel channel, int sfi) throws IOException {
        ArrayList<ApduResponse> records = new ArrayList<ApduResponse>();
        // At most 254 records are requested; the first refused record ends the list, so any
        // records after a gap are never read.
        for (int i = 1; i <= 0xFE; i++) {
            ApduResponse record = channel.readRecord(sfi, i);
            if (!record.isSuccess()) {
                break;
            }
            records.add(record);
        }
        return records;
    }
}
