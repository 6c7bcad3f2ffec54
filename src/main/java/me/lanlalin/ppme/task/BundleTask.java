/*
 * Base of the tasks that TaskFactory runs. Each task holds its codes and a bundle, and call()
 * returns the bundle. The shared urlText prepares free text for the comma-separated reports.
 */
package me.lanlalin.ppme.task;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * A task that works on a bundle and returns it; resultCode is the sync reason of its result.
 */
public abstract class BundleTask implements Callable<Object> {

	protected final int taskCode;
	protected final int resultCode;
	protected final Bundle bundle;

	public BundleTask(int taskCode, int resultCode, Bundle bundle) {
		this.taskCode = taskCode;
		this.resultCode = resultCode;
		this.bundle = bundle;
	}

	@Override
	public abstract Object call();

	/** A text field of a sync report: URL-encoded, commas dropped as they separate the fields. */
	static String urlText(String text) {
		try {
			return URLEncoder.encode(text.trim().replace(",", ""), "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			// The text comes back untouched, with spaces and commas kept.
			return text;
		}
	}
}
