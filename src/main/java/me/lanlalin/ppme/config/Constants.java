/*
 * Holds a mutable, process-wide token string that any code can reassign.
 */
package me.lanlalin.ppme.config;

public class Constants {
	public static String token = "YOUR_APP_TOKEN";
}
