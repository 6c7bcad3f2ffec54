/*
 * Builds a named tree of logged APDUs: each group holds its own Apdu list and child groups, and
 * each child links back to its parent. addSubGroup sets that link. The link is not written to a
 * Parcel, so ApduGroup(Parcel) sets it on its direct children, and each child's own construction
 * does the same one level down.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import me.lanlalin.ppme.util.FormatUtils;

public final class ApduGroup implements Parcelable {
    /**
     * Null for a root group, and for the top group of an unparcelled tree.
     */
    private ApduGroup parent;
    public String name;
    public final ArrayList<ApduGroup> subGroups;
    public final ArrayList<Apdu> apdus;

    public ApduGroup() {
        subGroups = new ArrayList<ApduGroup>();
        apdus = new ArrayList<Apdu>();
    }

    public ApduGroup(String name) {
        subGroups = new ArrayList<ApduGroup>();
        apdus = new ArrayList<Apdu>();
        this.name = name;
    }

    public String getName() {
        return FormatUtils.nullToEmpty(name);
    }

    public void addApdu(Apdu apdu) {
        // Null entries are ignored, here and in addSubGroup.
        if (apdu != null) {
            apdus.add(apdu);
        }
    }

    public void addSubGroup(ApduGroup group) {
        if (group != null) {
            subGroups.add(group);
            group.parent = this;
        }
    }

    public ApduGroup getParent() {
        return parent;
    }

    public ApduGroup getSubGroup(int index) {
        return subGroups.get(index);
    }

    public int getSubGroupCount() {
        return subGroups.size();
    }

    public Apdu getApdu(int index) {
        return apdus.get(index);
    }

    public int getApduCount() {
        return apdus.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, sub-groups, APDUs must match ApduGroup(Parcel). Sub-groups are written
        // recursively through their own writeToParcel.
        dest.writeString(name);
        dest.writeTypedList(subGroups);
        dest.writeTypedList(apdus);
    }

    public ApduGroup(Parcel p) {
        name = p.readString();
        subGroups = new ArrayList<ApduGroup>();
        p.readTypedList(subGroups, ApduGroup.CREATOR);
        Iterator<ApduGroup> it = subGroups.iterator();
        while (it.hasNext()) {
            it.next().parent = this;
        }
        apdus = new ArrayList<Apdu>();
        p.readTypedList(apdus, Apdu.CREATOR);
    }

    public static final Parcelable.Creator<ApduGroup> CREATOR = new ApduGroupCreator();
}
