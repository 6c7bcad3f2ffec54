/*
 * Stores card properties in a SparseArray keyed by CardProperty ordinal, with typed readers that
 * return defaults, plus Parcelable support. Card and CardData write their own fields after these
 * values in the parcel.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import me.lanlalin.ppme.nfc.bean.CardEnums.CardType;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;

public class Application implements Parcelable {
    private final SparseArray<Object> values;

    public Application() {
        this.values = new SparseArray<Object>();
    }

    public final void put(CardProperty key, Object value) {
        // Keys are enum ordinals, so reordering CardProperty changes which property a parcelled
        // value maps to.
        values.put(key.ordinal(), value);
    }

    @SuppressWarnings("unchecked")
	public final <T> T get(CardProperty key) {
        return (T) values.get(key.ordinal());
    }

    /**
     * APPTYPE must hold an Integer index accepted by CardType.fromIndex.
     */
    public final CardType getCardType() {
        if (!has(CardProperty.APPTYPE)) {
            return CardType.UNKNOWN;
        } else {
            return CardType.fromIndex((Integer) get(CardProperty.APPTYPE));
        }
    }

    public final boolean has(CardProperty key) {
        // A key stored with a null value counts as absent.
        return get(key) != null;
    }

    public final String getString(CardProperty key) {
        Object o = get(key);
        return o != null ? o.toString() : "";
    }

    public final boolean getBoolean(CardProperty key) {
        Object o = get(key);
        if (o == null) {
            return false;
        }
        // A value that is not a Boolean is judged by its string form. So Integer 1 gives "1" and
        // returns false, while the String "TRUE" returns true.
        return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(o.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSparseArray(values);
    }

    public Application(Parcel p) {
        // Values must be types that Parcel can write. The class loader lets Parcelable values be
        // rebuilt, and a null array becomes an empty one.
        SparseArray<Object> array = p.readSparseArray(getClass().getClassLoader());
        values = array == null ? new SparseArray<Object>() : array;
    }

    public static final Parcelable.Creator<Application> CREATOR = new ApplicationCreator();
}
