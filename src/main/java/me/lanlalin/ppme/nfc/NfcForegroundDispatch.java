/*
 * Lets an activity claim NFC tag discoveries while it is in the foreground. enableDispatch
 * registers a PendingIntent that relaunches the same activity as single top, together with the
 * static intent filters and technology lists. disableDispatch releases that claim. hasTag and
 * getTag read the discovered tag from a delivered intent. On a device without an NFC adapter,
 * enabling and disabling do nothing.
 */
package me.lanlalin.ppme.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;

public final class NfcForegroundDispatch {

	public static void disableDispatch(Activity activity) {
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter != null)
			adapter.disableForegroundDispatch(activity);
	}

	public static void enableDispatch(Activity activity) {
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter != null) {
			Intent intent = new Intent(activity, activity.getClass());
			// SINGLE_TOP lets a running instance receive the tag through onNewIntent instead of a
			// new copy of the activity being started.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, 0);

			adapter.enableForegroundDispatch(activity, pending, filters, techLists);
		}
	}

	public static boolean hasTag(Intent intent) {
		return intent != null && intent.hasExtra(NfcAdapter.EXTRA_TAG);
	}

	public static Parcelable getTag(Intent intent) {
		return intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	}

	private static String[][] techLists;
	private static IntentFilter[] filters;

	static {
		try {
			// Each inner array is a conjunction: a tag matches when it supports every technology
			// in any one row, for example IsoDep together with NfcA.
			techLists = new String[][] {
				new String[] { IsoDep.class.getName(), NfcA.class.getName() },
				new String[] { NfcF.class.getName() },
				new String[] { MifareClassic.class.getName(), NfcA.class.getName() },
				new String[] { NfcV.class.getName() },
				new String[] { Ndef.class.getName() }
			};
			
			// The catch covers the MalformedMimeTypeException that the typed IntentFilter
			// constructor declares. If it fires, filters stays null while techLists is already
			// set.
			filters = new IntentFilter[] {
				new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED, "*/*"),
				new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
			};
		} catch (Exception e) {
		}
	}
}
