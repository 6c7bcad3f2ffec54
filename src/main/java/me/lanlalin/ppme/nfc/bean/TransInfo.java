/*
 * Describes one card transaction: time, account and currency labels, amount, balance after it, raw
 * record bytes and a remark. fillDefaults fills in missing fields so that toString and parcelling
 * can run. The description falls back to the raw bytes in hex, inside brackets, when no text is
 * decoded.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import me.lanlalin.ppme.nfc.bean.CardEnums.AccountLabel;
import me.lanlalin.ppme.nfc.bean.CardEnums.CurrencyLabel;
import me.lanlalin.ppme.util.BytesUtils;

public final class TransInfo implements Parcelable {
    public Time time;
    public AccountLabel type;
    public CurrencyLabel currency;
    public float amount;
    public float balance;
    public byte[] rawData;
    public String remark;

    public void fillDefaults() {
        if (time == null) {
            time = new Time();
        } else {
            // An existing time is normalized with DST ignored, so out-of-range fields roll over
            // into the next unit.
            time.normalize(true);
        }

        if (type == null) {
            type = AccountLabel.OTHER;
        }

        if (currency == null) {
            currency = CurrencyLabel.OTHER;
        }

        if (rawData == null) {
            rawData = new byte[0];
        }

        if (remark == null) {
            remark = "";
        }
    }

    @Override
    public String toString() {
        // Needs non-null time, type and currency; call fillDefaults first.
        String timeText = time.format("%Y-%m-%d %H:%M");
        Object description = getDescription();
        // The amount prints with two decimals, so 12.5 gives "12.50".
        return String.format("%s %s %s%.2f %s", timeText, type, currency, amount, description);
    }

    public CharSequence getDescription() {
        CharSequence s = decodeText(rawData);
        if (TextUtils.isEmpty(s)) {
            s = String.format("[%s]", BytesUtils.bytesToHex(rawData));
        }
        return s;
    }

    public static CharSequence decodeText(byte[] raw) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing changes this object, because nulls are replaced by defaults first. The remark is
        // not written, so an unparcelled copy has a null remark.
        fillDefaults();
        // The time is written as epoch milliseconds and the labels as enum ordinals. The Parcel
        // constructor reads them back through set and fromIndex.
        dest.writeLong(time.toMillis(true));
        dest.writeInt(type.ordinal());
        dest.writeInt(currency.ordinal());
        dest.writeFloat(amount);
        dest.writeFloat(balance);
        dest.writeByteArray(rawData);
    }

    public TransInfo() {
    }

    public TransInfo(Parcel p) {
        time = new Time();
        time.set(p.readLong());
        type = AccountLabel.fromIndex(p.readInt());
        currency = CurrencyLabel.fromIndex(p.readInt());
        amount = p.readFloat();
        balance = p.readFloat();
        rawData = p.createByteArray();
    }

    public static final Parcelable.Creator<TransInfo> CREATOR = new TransInfoCreator();
}
