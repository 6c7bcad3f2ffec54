/*
 * Looks up a city name by zip prefix in the bundled tunion_cities XML resource. It returns the
 * first start tag whose ZipCode attribute begins with the prefix, or null.
 */
package me.lanlalin.ppme.nfc.bean;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TunionCity {
	public final String zipCode;
    public final String cityName;

    public TunionCity(String zipCode, String cityName) {
        this.zipCode = zipCode;
        this.cityName = cityName;
    }

    public static TunionCity findTunionCity(String zipCode) {
        // The resource is parsed again on every call and closed in the finally block.
        XmlResourceParser xml = ThisApplication.getAppResources().getXml(R.xml.tunion_cities);

        try {
            XmlPullParser xp = xml;
            while (xp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xp.getEventType() == XmlPullParser.START_TAG) {
                    String code = xp.getAttributeValue(null, "ZipCode");
                    if (code != null && code.startsWith(zipCode)) {
                        String city = xp.getAttributeValue(null, "CityName");
                        // The zipCode kept is the prefix that was asked for. CityName is null if
                        // the tag lacks that attribute.
                        return new TunionCity(zipCode, city);
                    }
                }
                xp.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            xml.close();
        }
        // Null covers both no match and a parse or read error that was caught and dropped.
        return null;
    }
}
