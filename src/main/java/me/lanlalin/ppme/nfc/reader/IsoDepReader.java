/*
 * Reads an ISO-DEP tag into a Card. A full read tries DesfireDumper first and falls back to
 * Iso7816FileReader. When either returns data, it adds ISO 7816-4 to the card's readable
 * technologies, and it then records the tag's historical bytes and transceive limits. A basic read
 * tries BaseParser and turns to DesfireCardReader only when that returns false. The tag is closed
 * on every path.
 */
package me.lanlalin.ppme.nfc.reader;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.ArrayList;

import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadHint;
import me.lanlalin.ppme.nfc.reader.apps.DesfireCardReader;
import me.lanlalin.ppme.nfc.reader.apps.DesfireDumper;
import me.lanlalin.ppme.nfc.b.regional.BaseParser;
import me.lanlalin.ppme.nfc.b.regional.Iso7816FileReader;
import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.Reflect;

public final class IsoDepReader {

	static Card readCard(boolean isFullRead, Card card, IsoDep smart) throws IOException {
		try {
			smart.connect();

			if (isFullRead) {
				CardData extra;
				
				extra = DesfireDumper.dumpDesfire(smart, card);
				card.put(CardProperty.HINT, ReadHint.SMART);

				if (extra == null)
					extra = Iso7816FileReader.read(smart, card);

				if (extra == null)
					extra = new CardData();
				else {
					@SuppressWarnings("unchecked")
					final ArrayList<Object> list = (ArrayList<Object>) card.get(CardProperty.READABLE_TECH);
					if (list != null)
						list.add("ISO 7816-4");
				}

				fillRawData(smart, extra);
			} else {
				if (!BaseParser.parse(smart, card))
					DesfireCardReader.readDesfire(smart, card);
			}
		} catch (InstantiationException ignored) {
		} catch (IllegalAccessException ignored) {
		} finally {
			smart.close();
		}

		return card;
	}

	private static void fillRawData(IsoDep smart, CardData rawData) {
		byte[] bytes = smart.getHistoricalBytes();
		rawData.put(CardProperty.RAWDATA_HIS, BytesUtils.bytesToHex(bytes));
		
		// Both values come through reflection and are skipped when invokeSafely yields null.
		Object flag = Reflect.invokeSafely(smart, "isExtendedLengthApduSupported", new Object[0]);
		if (flag != null)
			rawData.put(CardProperty.RAWDATA_EXT, flag.toString());

		Object mtu = Reflect.invokeSafely(smart, "getMaxTransceiveLength", new Object[0]);
		if (mtu != null)
			rawData.put(CardProperty.RAWDATA_MTU, mtu);
	}

}
