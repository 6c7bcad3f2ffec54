/*
 * Single-method callback through which a ReadStatus is delivered to a listener.
 */
package me.lanlalin.ppme.nfc.reader;

import me.lanlalin.ppme.nfc.bean.CardEnums.ReadStatus;

public interface CardEventListener {
	void onEvent(ReadStatus status);
}
