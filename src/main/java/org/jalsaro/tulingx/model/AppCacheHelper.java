/*
 * Deletes everything inside the app's cache directory, depth first, but keeps the directory
 * itself.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folder.
 */
public class AppCacheHelper {
    public static void clearCache(Context context) {
        delete(context.getCacheDir());
    }

    private static void delete(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                delete(files[i]);
            }
            // The recursive call empties a folder first, because File.delete fails on a non-empty
            // directory. The boolean results are ignored.
            files[i].delete();
        }
    }
}
