/*
 * Represents a whole scanned card. It is itself an Application holding card-level properties, and
 * it also owns a list of per-application entries plus an authentication flag and a completion
 * flag. Readers fill it through addApplication, and findApplication looks entries up by hex app
 * ID. Parcelling writes the inherited properties first, then the applications, then both flags.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.util.BytesUtils;

public class Card extends Application {
    /**
     * One shared instance, so anything added to it is seen by every user of EMPTY.
     */
    public static final Card EMPTY = new Card();

    private boolean authenticated;
    // 该卡片的所有内容是否已读取完毕?
    private boolean complete;

    private final ArrayList<Application> applications;

    public Card() {
        this.applications = new ArrayList<Application>(2);
    }

    public String getRawId() {
        return getString(CardProperty.RAWDATA_ID);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getReadableTech() {
        return (ArrayList<String>) get(CardProperty.READABLE_TECH);
    }

    public final boolean isAuthenticated() {
        return authenticated;
    }

    public final void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    public final boolean isEmpty() {
        // Checks only the application list, so a card that has properties but no applications
        // still counts as empty.
        return getApplicationCount() == 0;
    }

    public final int getApplicationCount() {
        return applications.size();
    }

    public final Application getApplication(int index) {
        return applications.get(index);
    }

    public final Application findApplication(byte... appId) {
        Application result = null;
        for (Application app : applications) {
            // APPID must be a String. Each entry is compared with the hex of appId, the first
            // match wins, and null is returned when none match.
            String id = app.get(CardProperty.APPID);
            if (id != null && id.equals(BytesUtils.bytesToHex(appId))) {
                result = app;
                break;
            }
        }
        return result;
    }

    public final void addApplication(Application app) {
        if (app != null) {
            applications.add(app);
        }
    }

    public String getSummary() {
        return CardXmlWriter.toXml(this);
    }

    @Override
    public String toString() {
        return CardDescriber.describe(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Applications are read back with Application.CREATOR, so subclass instances arrive as
        // plain Application.
        dest.writeTypedList(applications);
        dest.writeInt(authenticated ? 1 : 0);
        dest.writeInt(complete ? 1 : 0);
    }

    public Card(Parcel p) {
        super(p);

        applications = new ArrayList<Application>(2);
        p.readTypedList(applications, Application.CREATOR);

        authenticated = p.readInt() > 0;
        complete = p.readInt() > 0;
    }

    public static final Parcelable.Creator<Card> CREATOR = new CardCreator();
}
