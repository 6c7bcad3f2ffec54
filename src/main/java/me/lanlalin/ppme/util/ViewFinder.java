package me.lanlalin.ppme.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public final class ViewFinder {
	public static <T> T findViewInActivity(Activity activity, int viewId) {
		T t = (T) activity.findViewById(viewId);

		return t;
	}

	public static <T> T findViewInView(View view, int viewId) {
		T t = (T) view.findViewById(viewId);

		return t;
	}

	public static <T> T inflateFromActivity(Activity activity, int layoutId) {
		T t = (T) activity.getLayoutInflater().inflate(layoutId, null);

		return t;
	}

	public static <T> T inflateFromContext(Context context, int layoutId) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		T t = (T) li.inflate(layoutId, null);

		return t;
	}
}
