/*
 * Columns of the card info table. Each constant is a column name, and toString returns its SQL
 * type rather than the name.
 */
package me.lanlalin.ppme.db;

enum t_cardinfo {
	stamp("BIGINT"),
	cardid("TEXT"),
	appid("TEXT"),
	default_name("TEXT"),
	custom_name("TEXT"),
	sbmt_info("TEXT"),
	sbmt_note("TEXT"),
	sbmt_data("BLOB"),
	sync_count("INTEGER");

	private final String type;

	private t_cardinfo(String type) {
		this.type = type;
	}
	public String toString() {
		return type;
	}
}
