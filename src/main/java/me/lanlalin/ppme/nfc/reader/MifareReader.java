/*
 * Reads a MifareClassic tag into a Card. A basic read narrows a fixed list of card strategies
 * sector by sector. In each sector it tries the key types those strategies expect and keeps only
 * the strategies consistent with which key authenticates. The first surviving strategy that
 * validates and reads successfully then fills the card. A full read reuses the static session when
 * it belongs to the same tag UID, otherwise it creates a new one, and dumps the card through
 * MifareRawReader, so keys recorded during a basic read carry over to a full read of that tag.
 */
package me.lanlalin.ppme.nfc.reader;

import android.nfc.tech.MifareClassic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardTech;
import me.lanlalin.ppme.nfc.bean.CardEnums.KeyType;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadHint;
import me.lanlalin.ppme.nfc.b.pse.CardAppBase;
import me.lanlalin.ppme.nfc.b.pse.FamiCardApp;
import me.lanlalin.ppme.nfc.b.pse.LingnanTongApp;
import me.lanlalin.ppme.nfc.b.pse.MifareRawReader;
import me.lanlalin.ppme.nfc.b.pse.PpseSelector;
import me.lanlalin.ppme.nfc.b.pse.Variant1000;
import me.lanlalin.ppme.nfc.b.pse.Variant1500;
import me.lanlalin.ppme.nfc.b.pse.Variant1500B;
import me.lanlalin.ppme.nfc.b.pse.Variant3000;
import me.lanlalin.ppme.nfc.b.pse.Variant4000;
import me.lanlalin.ppme.nfc.b.pse.Variant4500;
import me.lanlalin.ppme.nfc.b.pse.Variant6100;
import me.lanlalin.ppme.nfc.felica.mifare.MifareSession;

public final class MifareReader {
	private static MifareSession session;

	// indexed by [key A = 0 / key B = 1][sector][key type]: strategies expecting that key
	public static HashSet<CardAppBase>[][][] keySets;
	/**
	 * Instances are built once from strategyClasses in the static block; a class that fails to
	 * instantiate is left out.
	 */
	private static ArrayList<CardAppBase> strategies;

	/**
	 * Order matters: surviving strategies are tried in this order, and the first one that
	 * validates and reads wins.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends CardAppBase>[] strategyClasses = new Class[] {
		LingnanTongApp.class,
		Variant1000.class,
		Variant6100.class,
		Variant4000.class,
		FamiCardApp.class,
		Variant1500.class,
		Variant1500B.class,
		Variant3000.class,
		Variant4500.class,
		PpseSelector.class
	};

	@SuppressWarnings("unchecked")
	public static Card readCard(boolean isFullRead, Card card, MifareClassic mifare) throws IOException {
		try {
			mifare.connect();
			if (!isFullRead) {
				// A basic read always starts a fresh session, replacing any session kept from an
				// earlier tag.
				session = new MifareSession(mifare);

				// The shared list is cloned because filtering removes entries in place, and the
				// original must stay whole for later reads.
				ArrayList<CardAppBase> guesses = (ArrayList<CardAppBase>) strategies.clone();
				
				// Sectors are probed in order until at most one strategy remains.
				for (int i = 0; i < mifare.getSectorCount(); i++) {
					guesses = filterStrategies(session, i, guesses);
					if (guesses.size() <= 1)
						break;
				}

				// With no survivors nothing is read, and the card gets no ID.
				if (guesses.size() > 0) {
					for (CardAppBase guess : guesses) {
						if (guess.isValid(session) && guess.readCard(session, card)) {
							card.put(CardProperty.ID, CardTech.MIFARECLASSIC);
							break;
						}
					}
				}
			} else {
				// Keeping the session for the same UID preserves the keys that an earlier basic
				// read recorded.
				if (session == null || !Arrays.equals(session.getUid(), mifare.getTag().getId()))
					session = new MifareSession(mifare);

				session.attach(mifare);

				MifareRawReader.readMifareCard(session, card);
				card.put(CardProperty.HINT, ReadHint.SMART);
			}
		} finally {
			mifare.close();
		}

		return card;
	}

	/**
	 * Tries key A candidates for one sector, then key B. The first key that authenticates keeps
	 * only the strategies expecting it there, and each failing key removes the strategies
	 * expecting it. Strategies expecting no key are untouched by failures but are dropped once a
	 * key succeeds. Example: X expects K1 and Y expects K2; if K1 fails, X goes, and if K2 then
	 * succeeds, Y is kept and the key is recorded. Key B candidates come from the list already
	 * narrowed by key A, and the order comes from a HashSet.
	 */
	private static ArrayList<CardAppBase> filterStrategies(MifareSession session, int sectorNum, ArrayList<CardAppBase> guesses) throws IOException {
		KeyType [] keyTypeGuesses;
		
		keyTypeGuesses = candidateKeys(sectorNum, guesses, 0);
		for (KeyType key : keyTypeGuesses) {
			if (session.getClassic().authenticateSectorWithKeyA(sectorNum, key.getKey())) {
				session.recordKey(sectorNum, key.getKey(), 0);
				guesses.retainAll(keySets[0][sectorNum][key.ordinal()]);
				break;
			}
			
			guesses.removeAll(keySets[0][sectorNum][key.ordinal()]);
		}

		keyTypeGuesses = candidateKeys(sectorNum, guesses, 1);
		for (KeyType key : keyTypeGuesses) {
			if (session.getClassic().authenticateSectorWithKeyB(sectorNum, key.getKey())) {
				session.recordKey(sectorNum, key.getKey(), 1);
				guesses.retainAll(keySets[1][sectorNum][key.ordinal()]);
				break;
			}

			guesses.removeAll(keySets[1][sectorNum][key.ordinal()]);
		}

		return guesses;
	}

	/**
	 * Collects the distinct key types that the remaining strategies expect at this sector and key
	 * slot, removing null entries.
	 */
	private static KeyType [] candidateKeys(int sectorNum, Collection<CardAppBase> guesses, int keyIdx) {
		HashSet<KeyType> tempKeys = new HashSet<KeyType>();
		
		for (CardAppBase strategy : guesses)
			tempKeys.add(strategy.getKeyType(sectorNum, keyIdx));

		tempKeys.remove(null);

		return tempKeys.toArray(new KeyType [tempKeys.size()]);
	}

	static {
		strategies = new StrategyList();

		for (Class<? extends CardAppBase> c : strategyClasses) {
			try {
				strategies.add(c.newInstance());
			} catch (InstantiationException ignored) {
			} catch (IllegalAccessException ignored) { }
		}

		// The array covers 40 sectors, the count of the largest MifareClassic layout.
		keySets = new HashSet[2] [40] [KeyType.values().length];
		for (HashSet<CardAppBase> [][] setContainer : keySets)
			for (HashSet<CardAppBase> [] setGroup : setContainer)
				for (int i = 0; i < setGroup.length; i += 1)
					setGroup[i] = new HashSet<CardAppBase>();

		// Files each strategy under the key type it reports for every sector and slot, so
		// filterStrategies can find it by index.
		for (int idx = 0; idx < 40; idx += 1) {
			for (KeyType type : KeyType.values()) {
				for (CardAppBase app : strategies) {
					if (type.equals(app.getKeyType(idx, 0)))
						keySets[0][idx][type.ordinal()].add(app);

					if (type.equals(app.getKeyType(idx, 1)))
						keySets[1][idx][type.ordinal()].add(app);
				}
			}
		}
	}
}
