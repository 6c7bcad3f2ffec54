/*
 * Holds a card's text fields, two counters, one header log entry and an array of further log
 * entries.
 */
package me.lanlalin.ppme.nfc.bean;

/**
 * A plain holder. header starts as an empty TransactionDetail; records stays null until assigned.
 */
public class CardDetails {
    public String code, name, region, city, station, startDate, endDate;
    public int count, pageIndex;
    public TransactionDetail header = new TransactionDetail();
    public TransactionDetail[] records;
	public String getCity() {
		return city;
	}
}
