/*
 * Looks up a city's name and transit-card name by zip prefix in the bundled cities XML resource.
 * findCity walks the parser one event at a time. It builds a CityInfo from the first start tag
 * whose ZipCode attribute begins with the given prefix.
 */
package me.lanlalin.ppme.nfc.bean;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** 城市信息 */
public final class CityInfo {
    public final String zipCode;
    public final String cityName;
    public final String cardName;

    public CityInfo(String zipCode, String cityName, String cardName) {
        this.zipCode = zipCode;
        this.cityName = cityName;
        this.cardName = cardName;
    }

    public static CityInfo findCity(String zipCode) {
        // The resource is parsed again on each call and closed in the finally block.
        XmlResourceParser xml = ThisApplication.getAppResources().getXml(R.xml.cities);

        try {
            XmlPullParser xp = xml;
            while (xp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xp.getEventType() == XmlPullParser.START_TAG) {
                    String code = xp.getAttributeValue(null, "ZipCode");
                    if (code != null && code.startsWith(zipCode)) {
                        String city = xp.getAttributeValue(null, "CityName");
                        String card = xp.getAttributeValue(null, "CardName");

                        // Without a CardName, the name is built from CityName: "X市" becomes
                        // "X公交一卡通", and a name without 市 just gets the suffix added.
                        if (TextUtils.isEmpty(card)) {
                            String prefix = city;
                            if (prefix.endsWith("市")) {
                                prefix = prefix.substring(0, prefix.length() - 1);
                            }
                            card = prefix + "公交一卡通";
                        }

                        // The stored zipCode is the prefix that was asked for, not the full
                        // matched attribute.
                        return new CityInfo(zipCode, city, card);
                    }
                }
                xp.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            xml.close();
        }
        // Reached when nothing matches, and also after any parse or read error, since those are
        // caught and dropped.
        return null;
    }
}
