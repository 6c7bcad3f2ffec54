/*
 * Sends integer events to registered listeners through one Android Handler per listener. Each
 * listener's onEvent therefore runs later, on the looper of the thread that registered it, not on
 * the dispatching thread. Registering returns an id that is later passed to unregister.
 */
package me.lanlalin.ppme;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

public final class MessageDispatcher {
	public static abstract interface EventListener {
		public abstract void onEvent(int action, int arg1, int arg2,
				Bundle data);
	}

	private static final class CallbackHandler implements Handler.Callback {
		final EventListener listener;
		final Handler handler;

		public boolean handleMessage(Message message) {
			listener.onEvent(message.what, message.arg1, message.arg2,
					(Bundle) message.obj);
			return true;
		}

		CallbackHandler(EventListener l) {
			listener = l;
			// Handler(Callback) binds to the current thread's Looper, so register must be called
			// on a thread that has a looper.
			handler = new Handler(this);
		}

		void send(int action, int arg1, int arg2, Bundle data) {
			Message message = new Message();
			message.setTarget(handler);
			message.what = action;
			message.arg1 = arg1;
			message.arg2 = arg2;
			message.obj = data;
			handler.sendMessage(message);
		}
	}

	private static MessageDispatcher instance;
	private final SparseArray<CallbackHandler> callbacks;
	private static int nextId = 0;

	public synchronized int register(EventListener l) {
		// Ids start at 1 and only grow, so an unregistered id is never reused.
		callbacks.append(++nextId, new CallbackHandler(l));
		return nextId;
	}

	public synchronized void unregister(int id) {
		callbacks.delete(id);
	}

	public synchronized void dispatch(int action, int arg1, int arg2,
			Bundle data) {
		int size = callbacks.size();
		for (int i = 0; i < size; ++i)
			callbacks.valueAt(i).send(action, arg1, arg2, data);
	}

	public static MessageDispatcher getInstance() {
		if (instance == null)
			instance = new MessageDispatcher();
		return instance;
	}

	private MessageDispatcher() {
		this.callbacks = new SparseArray<MessageDispatcher.CallbackHandler>();
	}
}
