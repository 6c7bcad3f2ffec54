/*
 * Accepts only file names ending in ".apk"; a null name is rejected.
 */
package me.lanlalin.ppme;

import java.io.File;
import java.io.FilenameFilter;

final class ApkFileFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		if (name == null) {
			return false;
		}

		return name.endsWith(".apk");
	}
}
