/*
 * Parcelable factory for Application. Objects read through it are plain Application instances, so
 * a PaymentApplication written in a list comes back as the base class.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class ApplicationCreator implements Parcelable.Creator<Application> {
    public Application createApplication(Parcel p) {
        return new Application(p);
    }

    public Application[] newApplicationArray(int size) {
        return new Application[size];
    }

    public Application createFromParcel(Parcel p) {
        return createApplication(p);
    }

    public Application[] newArray(int size) {
        return newApplicationArray(size);
    }
}
