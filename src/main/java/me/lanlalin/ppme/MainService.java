/*
 * Background service that takes card-read and update-check requests from MessageDispatcher and
 * answers on the same channel. onCreate registers the listener, starts TaskFactory's sync and may
 * queue a periodic update check. onEvent filters the requests and hands them to the single-thread
 * executor, so reads and checks never overlap. readCard and checkUpdate each send exactly one
 * reply, and mark a failure with bit 24 of info instead of throwing. onDestroy unregisters with
 * the id returned at registration.
 */
package me.lanlalin.ppme;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import me.lanlalin.ppme.db.CardInfoDb;
import me.lanlalin.ppme.db.UpdateInfo;
import me.lanlalin.ppme.db.UserAction;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadStatus;
import me.lanlalin.ppme.nfc.reader.CardEventListener;
import me.lanlalin.ppme.nfc.reader.CardReader;
import me.lanlalin.ppme.task.TaskFactory;
import me.lanlalin.ppme.util.http.HttpClient;

/**
 * Host 100: reads cards and asks the update server for the activities; as host 101 it reports
 * its own update checks.
 */
public final class MainService extends Service implements MessageDispatcher.EventListener, CardEventListener {

	/**
	 * One worker thread, so a second request waits until the current read or check finishes;
	 * shutdown in onDestroy still lets queued tasks run.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private int registrationId;

	@Override
	public void onCreate() {
		super.onCreate();
		registrationId = MessageDispatcher.getInstance().register(this);
		TaskFactory.startSync(this);
		if (UpdateInfo.shouldCheckUpdate())
			executor.execute(new Runnable() {
				@Override
				public void run() {
					checkUpdate(101);
				}
			});
	}

	@Override
	public void onDestroy() {
		MessageDispatcher.getInstance().unregister(registrationId);
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onEvent(int hostId, final int eventId, int info, final Bundle data) {
		// Only host 100 requests are handled; the replies this service sends build info with
		// BitFlags.withBit31, and this test keeps it from acting on them.
		if (hostId != 100 || !BitFlags.isBit31Clear(info))
			return;

		if (eventId == 1001 || eventId == 1021)
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (eventId == 1001)
						readCard(data);
					else
						checkUpdate(100);
				}
			});
	}

	@Override
	public void onEvent(ReadStatus status) {
		// Progress from CardReader goes out as host 100, event 1001, with the status ordinal
		// marked by bit 30 and no bundle.
		MessageDispatcher.getInstance().dispatch(100, 1001, BitFlags.withBit30(status.ordinal()), null);
	}

	private void readCard(Bundle data) {
		Bundle reply = new Bundle();
		int info = BitFlags.withBit31(0);
		try {
			// The tag arrives under KEY_NFC_TAGOBJ and the reply reuses that key for the Card; any
			// exception, even one after some AIDs were saved, becomes bit 24 and a reply without a
			// card.
			Card card = CardReader.readCard(data.getParcelable("KEY_NFC_TAGOBJ"), this);
			UserAction.recordCardRead(card);
			for (int i = 0; i < card.getApplicationCount(); i++)
				CardInfoDb.saveAid(this, card.getApplication(i));
			reply.putParcelable("KEY_NFC_TAGOBJ", card);
		}
		catch (Exception e) {
			info = BitFlags.combine(info, 1 << 24);
		}
		MessageDispatcher.getInstance().dispatch(100, 1001, info, reply);
	}

	/** Asks the update server; host 101 is the periodic check, which also starts a data update. */
	private void checkUpdate(int hostId) {
		Bundle reply = new Bundle();
		int info = BitFlags.withBit31(0);
		try {
			String server = ThisApplication.getSetting("update_server", "http://update.example");
			String json = new HttpClient().requestText(server + "/m/update", "", false, "UTF-8");
			UpdateInfo ui = new UpdateInfo(new JSONObject(json));
			reply.putParcelable("KEY_UPDATE_INFO", ui);
			if (hostId == 101) {
				UpdateInfo.markUpdateChecked();
				if (ui.hasDataUpdate())
					TaskFactory.startUpdate(this, ui, false, true);
			}
		}
		catch (Exception e) {
			info = BitFlags.combine(info, 1 << 24);
		}
		MessageDispatcher.getInstance().dispatch(hostId, 1021, info, reply);
	}
}
