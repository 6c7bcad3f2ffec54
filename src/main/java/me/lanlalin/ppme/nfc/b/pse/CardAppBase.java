/*
 * Contract for one kind of MIFARE Classic card: callers ask getKeyType for the expected keys, test
 * a tag over a MifareSession with isValid, then call readCard to add its data to a Card.
 */
package me.lanlalin.ppme.nfc.b.pse;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.felica.mifare.MifareSession;

/**
 * A MIFARE Classic card strategy: the keys it expects, a check of the tag, and its read.
 */
public abstract class CardAppBase {
    /**
     * The key type expected for the sector's key A (keyIdx 0) or key B (keyIdx 1); null for none.
     */
    public abstract CardEnums.KeyType getKeyType(int sector, int keyIdx);

    public abstract boolean isValid(MifareSession session) throws IOException;

    /**
     * Adds what it reads to the card; false when it could not.
     */
    public abstract boolean readCard(MifareSession session, Card card) throws IOException;
}
