/*
 * Named ArrayList subtype holding CardAppBase strategies, with no behaviour of its own.
 */
package me.lanlalin.ppme.nfc.reader;

import java.util.ArrayList;

import me.lanlalin.ppme.nfc.b.pse.CardAppBase;

final class StrategyList extends ArrayList<CardAppBase> {
}
