/*
 * Columns of the POS info table. Each constant names a column, and toString yields its SQL type
 * instead of the name.
 */
package me.lanlalin.ppme.db;

enum t_posinfo {
	stamp("BIGINT"),
	typeid("INTEGER"),
	posid("TEXT"),
	city("TEXT"),
	biz_name("TEXT"),
	pos_name("TEXT"),
	sbmt_info("TEXT"),
	sbmt_note("TEXT"),
	sync_count("INTEGER");

	private final String type;

	private t_posinfo(String type) {
		this.type = type;
	}
	public String toString() {
		return type;
	}
}
