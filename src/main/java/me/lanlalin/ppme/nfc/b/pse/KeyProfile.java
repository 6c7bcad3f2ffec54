/*
 * Base for MIFARE Classic strategies that recognise a card by which keys open which sectors. A
 * subclass constructor fills keyMap with a key A and key B type pair per sector, and may set
 * appCode or appType. isValid then authenticates every listed key through checkKeys, recording
 * each one in the MifareSession. readCard adds one payment application built from those fields and
 * the tag UID, and always returns true.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.nfc.tech.MifareClassic;
import android.util.Pair;
import android.util.SparseArray;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CityInfo;
import me.lanlalin.ppme.nfc.bean.PaymentApplication;
import me.lanlalin.ppme.nfc.felica.mifare.MifareSession;
import me.lanlalin.ppme.util.BytesUtils;

/**
 * A card told by its sector keys: keyMap holds the expected key A and key B type of each sector.
 */
public abstract class KeyProfile extends CardAppBase {
    protected final byte[] keyAllZero = new byte[16];

    /** the city code looked up with CityInfo.findCity; null for none */
    protected String appCode;
    /**
     * Profiles that set only appCode keep this type, which readCard stores as the application ID.
     */
    protected CardEnums.AppType appType = CardEnums.AppType.PUBLIC_TRANSPORT_CARD;
    protected SparseArray<Pair<CardEnums.KeyType, CardEnums.KeyType>> keyMap;

    @Override
    public CardEnums.KeyType getKeyType(int sector, int keyIdx) {
        // Sectors absent from keyMap give null; any keyIdx other than 0 selects key B.
        Pair<CardEnums.KeyType, CardEnums.KeyType> keys = keyMap.get(sector);
        if (keys == null) {
            return null;
        }
        return keyIdx == 0 ? keys.first : keys.second;
    }

    /**
     * Every key of keyMap must authenticate its sector; the keys are recorded in the session.
     */
    protected boolean checkKeys(MifareSession session) throws IOException {
        MifareClassic classic = session.getClassic();
        // SparseArray iterates in ascending sector order. The first failed authentication returns
        // false at once, and the keys of sectors checked before it stay recorded in the session. A
        // null half of a pair is skipped, so a sector listed with only key A never needs key B.
        for (int i = 0; i < keyMap.size(); i++) {
            int sector = keyMap.keyAt(i);
            Pair<CardEnums.KeyType, CardEnums.KeyType> keys = keyMap.valueAt(i);
            if (keys.first != null) {
                if (!classic.authenticateSectorWithKeyA(sector, keys.first.getKey())) {
                    return false;
                }
                session.recordKey(sector, keys.first.getKey(), 0);
            }
            if (keys.second != null) {
                if (!classic.authenticateSectorWithKeyB(sector, keys.second.getKey())) {
                    return false;
                }
                session.recordKey(sector, keys.second.getKey(), 1);
            }
        }
        return true;
    }

    @Override
    public boolean isValid(MifareSession session) throws IOException {
        return checkKeys(session);
    }

    /**
     * Adds a bus card application: name and city from appCode (else the app type), the UID as
     * serial, CNY.
     */
    @Override
    public boolean readCard(MifareSession session, Card card) throws IOException {
        Application application = new PaymentApplication();
        application.put(CardProperty.ID, appType);
        // With no appCode, or a code CityInfo does not know, APPNAME falls back to appType and
        // CITY is left unset.
        CityInfo info = appCode != null ? CityInfo.findCity(appCode) : null;
        if (info != null) {
            application.put(CardProperty.APPNAME, info.cardName);
            application.put(CardProperty.CITY, info.cityName);
        } else {
            application.put(CardProperty.APPNAME, appType);
        }
        application.put(CardProperty.SERIAL, BytesUtils.bytesToHex(session.getUid()));
        application.put(CardProperty.APPTYPE, CardEnums.CardType.BUS.ordinal());
        application.put(CardProperty.CURRENCY, CardEnums.Currency.CNY);
        card.addApplication(application);
        return true;
    }
}
