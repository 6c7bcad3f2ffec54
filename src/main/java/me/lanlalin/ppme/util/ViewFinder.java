package me.lanlalin.ppme.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public final class ViewFinder {
	public static <T> T findViewInActivity(Activity activity, int viewId) {
		return (T) activity.findViewById(viewId);
	}

	public static <T> T findViewInView(View view, int viewId) {
		return (T) view.findViewById(viewId);
	}

	public static <T> T inflateFromActivity(Activity activity, int layoutId) {
		return (T) activity.getLayoutInflater().inflate(layoutId, null);
	}

	public static <T> T inflateFromContext(Context context, int layoutId) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (T) li.inflate(layoutId, null);
	}
}
