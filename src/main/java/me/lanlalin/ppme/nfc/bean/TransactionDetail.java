/*
 * Holds the text of one log entry: kind, amount, time, place and autoload amount, read back
 * through plain getters. Nothing is parsed or checked.
 */
package me.lanlalin.ppme.nfc.bean;

/**
 * One purse log entry as display text; fields stay null until set.
 */
public class TransactionDetail {
    public String type, amount, dateTime, station, autoloadAmount;

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getStation() {
        return station;
    }

    public String getAutoloadAmount() {
        return autoloadAmount;
    }
}
