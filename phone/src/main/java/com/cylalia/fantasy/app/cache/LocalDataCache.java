/*
 * Keeps one string in a file inside StoreUtil.fileDir, written with Java object serialization.
 * saveLocalData and getLocalData both find the file through getLocalFile, which also creates it.
 * Saving hands the write to a background AsyncTask, while reading runs on the caller's thread.
 * Nothing coordinates the two, so a read sees whatever the last finished write left.
 */
package com.cylalia.fantasy.app.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cylalia.fantasy.util.StoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalDataCache {
    /**
     * Name of the single cache file. getLocalFile reads it on every call, so reads and writes both
     * use its value at call time.
     */
    public static String DATA_CACHE_FILE_NAME = "data_cache";

    /**
     * Serializes the string on an AsyncTask thread, so the call returns before the file is
     * written. A getLocalData straight after it may still read the previous contents. Each write
     * replaces the whole file.
     */
    private static void writeLocalData(final Context context,
            final String data, final File file) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(new FileOutputStream(file));
                    oos.writeObject(data);
                    oos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {

            }
        }.execute();
    }

    /**
     * Reads back the one String object that writeLocalData stored. Returns null on any failure.
     * This includes a freshly created empty file, where the ObjectInputStream constructor reaches
     * end of stream.
     */
    private static String readLocalData(File file) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            String json = (String) ois.readObject();
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the file stream beneath it. The file stream is
            // closed directly only when the object stream was never built.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns null when StoreUtil reports no SD card or the file can't be created. Otherwise it
     * makes sure the file exists, creating it empty on first use.
     */
    private static File getLocalFile(Context context) {
        if (!StoreUtil.isSdcardAvailable()) {
            return null;
        }
        try {
            File file = new File(StoreUtil.fileDir, DATA_CACHE_FILE_NAME);
            if (!file.exists()) {
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveLocalData(Context context, String data) {
        File file = getLocalFile(context);
        if (file != null) {
            // Null or empty strings are not written, so they never wipe an earlier cached value.
            if (!TextUtils.isEmpty(data)) {
                writeLocalData(context, data, file);
            }
        }
    }

    /**
     * Null when storage is unavailable, nothing has been saved yet, or the file can't be read back
     * as a String.
     */
    public static String getLocalData(Context context) {
        File file = getLocalFile(context);
        return file != null ? readLocalData(file) : null;
    }
}
