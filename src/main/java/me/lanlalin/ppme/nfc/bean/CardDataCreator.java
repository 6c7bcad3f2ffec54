/*
 * Parcelable factory for CardData. An object built through it has no current group, so logging
 * needs addGroup first.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class CardDataCreator implements Parcelable.Creator<CardData> {
    public CardData createCardData(Parcel p) {
        return new CardData(p);
    }

    public CardData[] newCardDataArray(int size) {
        return new CardData[size];
    }

    public CardData createFromParcel(Parcel p) {
        return createCardData(p);
    }

    public CardData[] newArray(int size) {
        return newCardDataArray(size);
    }
}
