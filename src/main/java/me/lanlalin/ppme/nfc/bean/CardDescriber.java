/*
 * Card description helper whose describe method ignores the card it is given and always returns an
 * empty string.
 */
package me.lanlalin.ppme.nfc.bean;

final class CardDescriber
{
    static String describe(Card card)
    {
        return "";
    }
}
