package me.lanlalin.ppme.db;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.util.FileCopier;

public class MetroDataBase {

	/**
	 * Starts as an EmptyBlobList.
	 */
	static ArrayList<byte[]> cache;

	static {
		// Loads the native library in the static block, before any native method below can be
		// called.
		System.loadLibrary("mdbjni");
		cache = new EmptyBlobList();
	}

	/**
	 * Copies each "db_" asset into the database directory. Existing files are left as they are. An
	 * IOException silently stops the loop, and files already copied remain.
	 */
	public static void copyDatabasesFromAssets() {
		try {
			for (String name : ThisApplication.getAssetManager().list("")) {
				if (name.startsWith("db_")) {
					File dbFile = new File(ThisApplication.getDatabaseDir(), name);
					if (!dbFile.exists())
						FileCopier.copyAssetToFile(name,
								dbFile.getAbsolutePath());
				}
			}
		} catch (IOException e) {
		}
	}

    /**
     * get DB file info
     *
     * @return array of PosInfoDBFile (name, version)
     */
    public static native PosInfoDBFile[] getDatabaseInfos();

	/**
	 * Reset the native database state.
	 */
	public static native boolean reset();

	/**
	 * @return whether the data should be checked for updates
	 */
	public static native boolean needCheckDataUpdate();

}
