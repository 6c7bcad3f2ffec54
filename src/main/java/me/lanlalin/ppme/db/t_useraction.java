/*
 * Columns of the user action table; toString gives each column's SQL type, not its name.
 */
package me.lanlalin.ppme.db;

enum t_useraction {
	stamp("BIGINT"),
	tag("TEXT"),
	action("TEXT"),
	extra("TEXT");

	private final String type;

	private t_useraction(String type) {
		this.type = type;
	}
	public String toString() {
		return type;
	}
}
