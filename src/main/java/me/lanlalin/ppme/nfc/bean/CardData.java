/*
 * Collects everything logged while reading a card: inherited properties, a list of top-level
 * ApduGroup trees, and a SparseArray of Sectors. As an ApduLogger it appends each Apdu to the
 * current group. addGroup, addChildGroup and popGroup move that current group, so a group must be
 * opened before any logging. The current group is not parcelled.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;

import me.lanlalin.ppme.nfc.felica.ApduLogger;

public final class CardData extends Application implements ApduLogger {
    public final ArrayList<ApduGroup> groups;
    private ApduGroup currentGroup;

    private final SparseArray<Object> sectors;

    public CardData() {
        groups = new ArrayList<ApduGroup>();
        this.sectors = new SparseArray<Object>();
    }

    public ApduGroup addGroup(String name) {
        ApduGroup group = new ApduGroup(name);
        groups.add(group);
        currentGroup = group;
        return group;
    }

    public ApduGroup addChildGroup(String name) {
        // Without an open group there is nothing to nest under, so it returns null and the current
        // group stays null.
        if (currentGroup == null) {
            return null;
        }

        ApduGroup g = new ApduGroup(name);
        currentGroup.addSubGroup(g);
        currentGroup = g;
        return currentGroup;
    }

    public ApduGroup popGroup() {
        if (currentGroup == null) {
            return null;
        }

        ApduGroup parent = currentGroup.getParent();
        // A top-level group has no parent, so the current group stays where it is and that group
        // is returned.
        if (parent != null) {
            currentGroup = parent;
        }
        return currentGroup;
    }

    // a negative index selects the last group
    public ApduGroup getGroup(int index) {
        // With 3 groups, index -1 gives groups.get(2) and index 3 gives null.
        return index >= 0 ? (index < groups.size() ? groups.get(index) : null) : (groups.isEmpty() ? null
                : groups.get(groups.size() - 1));
    }

    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void addApdu(Apdu apdu) {
        // Also thrown after unparcelling, because currentGroup starts as null until addGroup is
        // called.
        if (currentGroup == null) {
            throw new IllegalArgumentException("current group is null");
        }
        currentGroup.addApdu(apdu);
    }

    public void putSector(int index, Sector sector) {
        sectors.put(index, sector);
    }

    public Collection<Sector> getSectors() {
        int n = sectors.size();
        ArrayList<Sector> list = new ArrayList<Sector>(n);
        // SparseArray keeps its keys sorted, so sectors come out in ascending index order.
        for (int i = 0; i < n; i++) {
            list.add((Sector) sectors.valueAt(i));
        }
        return list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeTypedList(groups);
        dest.writeSparseArray(sectors);
    }

    public CardData(Parcel p) {
        super(p);

        groups = new ArrayList<ApduGroup>();
        p.readTypedList(groups, ApduGroup.CREATOR);

        SparseArray<Object> array = p.readSparseArray(getClass().getClassLoader());
        sectors = array == null ? new SparseArray<Object>() : array;
    }

    public static final Parcelable.Creator<CardData> CREATOR = new CardDataCreator();
}
