/*
 * Holds one logged exchange: a label, the bytes sent, the bytes received and an optional list of
 * parsed DataItems. It can travel between Android components as a Parcelable. The hex getters
 * render the raw arrays for display, and the item list is created on the first addItem.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.FormatUtils;

/**
 * One logged command: its label, the command sent, the answer (payload) and optional parsed items.
 */
public final class Apdu implements Parcelable {
    public String text;
    public byte[] command;
    public byte[] payload;
    public ArrayList<DataItem> items;

    public Apdu() {
    }

    public Apdu(String text) {
        this.text = text;
    }

    public String getText() {
        return FormatUtils.nullToEmpty(text);
    }

    public String getCommandHex() {
        return BytesUtils.bytesToHex(command);
    }

    public String getPayloadHex() {
        return BytesUtils.bytesToHex(payload);
    }

    /**
     * Needs a non-null list. After the no-arg or String constructor with no addItem, items is
     * still null.
     */
    public DataItem getItem(int index) {
        return items.get(index);
    }

    public void addItem(DataItem item) {
        if (items == null) items = new ArrayList<DataItem>();
        items.add(item);
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order text, command, payload, items must match Apdu(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeByteArray(command);
        dest.writeByteArray(payload);
        dest.writeTypedList(items);
    }

    public Apdu(Parcel p) {
        text = p.readString();
        command = p.createByteArray();
        payload = p.createByteArray();
        // The list is created here before reading, so an unparcelled Apdu always has a non-null
        // items list.
        items = new ArrayList<DataItem>();
        p.readTypedList(items, DataItem.CREATOR);
    }

    public static final Parcelable.Creator<Apdu> CREATOR = new ApduCreator();
}
