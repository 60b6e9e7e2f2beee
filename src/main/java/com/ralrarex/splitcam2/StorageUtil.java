/*
 * Static helpers that report whether external storage is mounted writable, how much space is free
 * on it in megabytes, and the app-named folder path under the public Pictures directory.
 */
package com.ralrarex.splitcam2;

import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class StorageUtil {

    static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    static float getAvailableSpaceMb() {
        float megsAvailable = 0;
        try {
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Casting to float before multiplying avoids int overflow; 1000 blocks of 4096 bytes
            // is 4096000 bytes, divided by 1048576 gives about 3.9 MB.
            megsAvailable = ((float) fs.getAvailableBlocks() * fs.getBlockSize()) / 1048576;
        } catch (Exception e) {
            Log.e("Util", "StatFs", e);
        }
        // Stays 0 when StatFs throws.
        return megsAvailable;
    }

    static String getPicturesDirectoryPath() {
        Resources res = CamApplication.getInstance().getResources();
        // The directory is only named here, not created.
        return String.format("%s/%s", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), res.getString(R.string.app_name));
    }
}
