/*
 * Reads NFC-F tags into a Card, either briefly or in full. The basic read probes two fixed system
 * codes and adds a payment application for each probe that does not throw; for 0x8008 it also sums
 * up to three balance blocks. The full read records tag parameters, then walks every system and
 * every service that needs no authentication, reading blocks until one fails. Each exchange is
 * captured into a CardData tree under nested group labels. Each read connects and closes the
 * reader itself.
 */
package me.lanlalin.ppme.nfc.reader;

import android.nfc.tech.NfcF;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Apdu;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.nfc.bean.CardEnums.AppType;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardTech;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardType;
import me.lanlalin.ppme.nfc.bean.CardEnums.Currency;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadHint;
import me.lanlalin.ppme.nfc.bean.DataItem;
import me.lanlalin.ppme.nfc.bean.PaymentApplication;
import me.lanlalin.ppme.nfc.felica.FelicaBytes;
import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.Reflect;

final class FelicaReader {

	static Card readCard(boolean isFullRead, Card card, NfcF tag) throws IOException {
		if (isFullRead)
			readFull(card, tag);
		else
			readBasic(card, tag);

		return card;
	}

	static Card readBasic(Card card, NfcF tag) throws IOException {
		final FelicaBytes.Reader reader = new FelicaBytes.Reader(tag);
		reader.connect();

		// Each probe has its own try, so a failure on one system code still lets the other be
		// attempted.
		try { card.addApplication(readApplication(reader, 0x8008)); }
		catch (Exception ignored) { }

		try { card.addApplication(readApplication(reader, 0x8005)); }
		catch (Exception ignored) { }
		
		reader.close();

		card.put(CardProperty.ID, CardTech.FELICA);

		return card;
	}

	private static Application readApplication(FelicaBytes.Reader reader, int sysId) {
		PaymentApplication app = null;

		// Octopus system code
		if (sysId == 0x8008) {
			app = new PaymentApplication(
					(byte) 0x80, (byte) 8, (byte) 1, (byte) 23);
			
			app.put(CardProperty.ID, AppType.OCTOPUS);
			app.put(CardProperty.APPNAME, AppType.OCTOPUS);
			app.put(CardProperty.APPTYPE, CardType.BUS.ordinal());
			app.put(CardProperty.CURRENCY, Currency.HKD);
			app.put(CardProperty.SERIAL, reader.getIdm().toString());
			app.put(CardProperty.PARAM, reader.getPmm().toString());
			
			FelicaBytes.ServiceCode service = new FelicaBytes.ServiceCode(0x117);
			reader.poll(sysId);

			FelicaBytes.ReadResponse response;
			float[] balance = { 0, 0, 0 };
			byte count;
			for (count = 0; count < balance.length; count++) {
				// Up to three blocks are read, stopping at the first failed response, so count
				// ends as the number that succeeded. A raw value of 1355 becomes (1355 - 350) / 10
				// = 100.5, because the cast makes the division floating-point.
				if (!(response = reader.readWithServiceCode(service, count)).isSuccess())
					break;

				// stored value is offset by 350 and counted in tenths
				balance[count] = (float) (BytesUtils.bytesToIntRange(response.getPayload(), 0, 4) - 350) / 10;
			}

			// When no block could be read, NaN keeps a missing balance distinct from zero.
			// Otherwise the unread slots are still 0 and add nothing to the sum.
			if (count == 0)
				app.put(CardProperty.BALANCE, Float.NaN);
			else
				app.put(CardProperty.BALANCE, sumBalance(balance));
		} else if (sysId == 0x8005) {
			// Shenzhen Tong system code
			app = new PaymentApplication(
					(byte) 0x80, (byte) 5, (byte) 1, (byte) 24);
			
			app.put(CardProperty.ID, AppType.SHENZHENTONG);
			app.put(CardProperty.APPNAME, AppType.SHENZHENTONG);
			app.put(CardProperty.APPTYPE, CardType.BUS.ordinal());
			app.put(CardProperty.CURRENCY, Currency.CNY);
			app.put(CardProperty.SERIAL, reader.getIdm().toString());
			app.put(CardProperty.PARAM, reader.getPmm().toString());
			
			FelicaBytes.ServiceCode service = new FelicaBytes.ServiceCode(0x118);
			reader.poll(sysId);
		}

		// Any system code other than the two handled yields null.
		return app;
	}

	private static float sumBalance(float [] balance) {
		float total = 0;
		for (float each : balance)
			total += each;
		
		return total;
	}

	static Card readFull(Card card, NfcF tag) throws IOException {
		CardData rawData = new CardData();
		fillRawData(tag, rawData);

		final FelicaBytes.Reader reader = new FelicaBytes.Reader(tag);
		// rawData is the reader's listener; the reads below keep no results of their own.
		reader.setListener(rawData);

		rawData.addGroup("apdu root");

		reader.connect();
		if (reader.checkFeliCaLite()) {
			reader.readWithoutServiceCode((byte) 0);

			reader.getMemoryConfig();
		} else {
			for (FelicaBytes.SystemCode system : reader.getSystemCodes()) {
				// Groups nest: each addChildGroup opens a level that exactly one popGroup must
				// close, for both systems and services.
				rawData.addChildGroup(String.format("system 0x%s", system.toString()));
				reader.poll(system.getCode());

				FelicaBytes.ServiceCode [] services = reader.getServiceCodes();
				// The listed service codes are attached as items to the APDU that returned them,
				// the last one exchanged.
				Apdu last = reader.getLastApdu();
				for (FelicaBytes.ServiceCode service : services) {
					DataItem item = new DataItem(service.describeAccess());
					item.set(service.getAccessAttribute(), FelicaBytes.SystemCode.parseCode(service.getData()), service.getData());
					last.addItem(item);
				}

				for (FelicaBytes.ServiceCode service : services) {
					// Services that require authentication are listed as items but never read.
					if (!service.isAuthRequired()) {
						rawData.addChildGroup(String.format("service 0x%s", service.toString()));

						// block numbers are one byte, 0 to 255
						for (int idx = 0; idx <= 0xff; idx++) {
							// A service with 10 readable blocks issues 11 requests; the failing
							// eleventh ends the loop.
							FelicaBytes.ReadResponse resp = reader.readWithServiceCode(service, (byte) idx);
							if (!resp.isSuccess())
								break;
						}

						rawData.popGroup();
					}
				}

				rawData.popGroup();
			}
		}

		reader.close();

		card.put(CardProperty.HINT, ReadHint.SMART);
		card.put(CardProperty.RAWDATA_NFCF, rawData);

		return card;
	}
	
	private static void fillRawData(NfcF tag, CardData cardData) {
		cardData.put(CardProperty.RAWDATA_MID, BytesUtils.bytesToHex(tag.getManufacturer()));
		cardData.put(CardProperty.RAWDATA_SYSCODE, BytesUtils.bytesToHex(tag.getSystemCode()));

		// getMaxTransceiveLength is invoked reflectively, and the MTU entry is omitted when
		// invokeSafely yields null.
		final Object maxTransceiveLength = Reflect.invokeSafely(tag, "getMaxTransceiveLength", new Object[0]);
		if (maxTransceiveLength != null)
			cardData.put(CardProperty.RAWDATA_MTU, maxTransceiveLength);
	}
}
