/*
 * Names one database file and its version. It can move a downloaded file into the app's database
 * directory or render itself as JSON with the short keys "n" and "v". When a file with that name
 * already exists, installFrom places the new one under name + ".1" instead of overwriting it.
 */
package me.lanlalin.ppme.db;

import java.io.File;
import java.io.IOException;

import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.util.FileUtils;
import me.lanlalin.ppme.util.FormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosInfoDBFile {

    public final String name;
    public final int version;

    public PosInfoDBFile(String name, int version) {
        this.name = FormatUtils.nullToEmpty(name);
        this.version = version;
    }

    /**
     * @return true only when an existing file was present and the new one was moved beside it
     */
    public boolean installFrom(File file) {
        boolean success = false;
        if (file != null && file.isFile()) {
            // 备用文件
            File appDir = ThisApplication.getDatabaseDir();
            File dst = new File(appDir, name);
            boolean backup  = dst.exists();
            if (backup)
                dst = new File(appDir, name + ".1");
            // The target is checked by canonical path, so a name such as "../x" that resolves
            // outside the database directory stops the install with false and moves nothing.
            if (!isInside(appDir, dst))
                return false;
            boolean moved = FileUtils.moveFile(file, dst);
            success = backup && moved;
        }
        return success;
    }

    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling directory such as "databases2" from passing
            // the prefix test for "databases".
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("n", name);
        jo.put("v", version);
        return jo;
    }

    public static JSONArray toJsonArray(PosInfoDBFile... infos) throws JSONException {
        JSONArray ja = new JSONArray();
        // A null varargs array yields an empty JSON array. A null element would throw when toJson
        // is called on it.
        if (infos != null)
            for (PosInfoDBFile info : infos)
                ja.put(info.toJson());
        return ja;
    }

}
