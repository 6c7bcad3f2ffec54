/*
 * The sink that receives one Apdu record for each logged exchange.
 */
package me.lanlalin.ppme.nfc.felica;

import me.lanlalin.ppme.nfc.bean.Apdu;

/**
 * Receives each logged exchange (CardData keeps them in its current APDU group).
 */
public interface ApduLogger {
    void addApdu(Apdu apdu);
}
