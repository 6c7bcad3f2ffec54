/*
 * Holds one parsed field of an APDU payload: a name with a tag, a length and a raw value. It
 * exposes these as display strings and writes them to a Parcel in field order.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.FormatUtils;

public final class DataItem implements Parcelable {
    String name;
    int tag;
    int length;
    byte[] value;

    public DataItem() {
    }

    public DataItem(String name) {
        this.name = name;
    }

    public void set(int tag, int len, byte... v) {
        this.tag = tag;
        // The length is stored as given and is not checked against v.length.
        this.length = len;
        this.value = v;
    }

    public String getName() {
        return FormatUtils.nullToEmpty(name);
    }

    public String getTagHex() {
        // Lowercase with no padding, so tag 0x9F36 gives "9f36" and 0x05 gives "5".
        return Integer.toHexString(tag);
    }

    public String getLengthString() {
        return Integer.toString(length);
    }

    public String getValueHex() {
        return BytesUtils.bytesToHex(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(tag);
        dest.writeInt(length);
        dest.writeByteArray(value);
    }

    public DataItem(Parcel p) {
        name = p.readString();
        tag = p.readInt();
        length = p.readInt();
        value = p.createByteArray();
    }

    public static final Parcelable.Creator<DataItem> CREATOR = new DataItemCreator();
}
