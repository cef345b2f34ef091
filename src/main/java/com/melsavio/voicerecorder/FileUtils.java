/*
 * Stateless static helpers that list storage roots, check that a file exists, copy, rename without
 * overwriting and delete.
 */
package com.melsavio.voicerecorder;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {

	/**
	 * The roots of the storage volumes, the primary external storage first. The app folders
	 * "<root>/Android/data/<package>/files" of the other volumes are cut back to their roots.
	 */
	public static ArrayList<String> getInternalAndExternalStoragePath(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getPath());
		File[] dirs = context.getExternalFilesDirs(null);
		// Index 0 is the primary volume's app folder, already covered by the first entry, so the
		// loop starts at 1; null entries stand for volumes that are not available.
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] == null) {
				continue;
			}
			String path = dirs[i].getPath();
			int index = path.indexOf("/Android/data/");
			// E.g. "/storage/sdcard1/Android/data/x/files" becomes "/storage/sdcard1"; if the
			// marker is missing or at position 0, the whole path is kept.
			paths.add(index > 0 ? path.substring(0, index) : path);
		}
		return paths;
	}

	public static boolean isFileExist(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	/** Copies the bytes of src to dst, making dst's folder if needed. */
	public static boolean copyFile(File src, File dst) throws IOException {
		dst.getParentFile().mkdirs();
		// Both streams are closed even when a read or write fails; that IOException propagates, so
		// the method either returns true or throws.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		}
		return true;
	}

	/** Renames src to dst, never replacing a file that is already there. */
	public static boolean safeRenameTo(File src, File dst) {
		// The existence check comes first, so renameTo is never tried over an existing file and
		// false comes back instead.
		return !dst.exists() && src.renameTo(dst);
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
