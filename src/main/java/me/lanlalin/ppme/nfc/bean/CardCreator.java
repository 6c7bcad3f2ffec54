/*
 * Rebuilds a Card from a Parcel through Card's Parcel constructor, and allocates Card arrays of
 * the requested size, every slot null, for Parcel to fill.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel factory behind Card.CREATOR. Both interface methods delegate to the named helpers.
 */
final class CardCreator implements Parcelable.Creator<Card> {
    public Card createCard(Parcel p) {
        return new Card(p);
    }

    public Card[] newCardArray(int size) {
        return new Card[size];
    }

    public Card createFromParcel(Parcel p) {
        return createCard(p);
    }

    public Card[] newArray(int size) {
        return newCardArray(size);
    }
}
