package eu.obdalia.lib.io;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DiskIO
 * Saving and reading JSON data in the app's files dir, reporting through result handlers
 */

public class DiskIO {
    /**
     * Implemented by objects stored through the generic save, remove and folder-read methods.
     * setFileName receives only the bare file name, without the folder.
     */
    public interface IOJSONObject {
        void setFileName(String filename);
        JSONObject toJSON() throws JSONException;
    }
    /**
     * Success always delivers a list. Single-object operations pass a list holding just that
     * object.
     */
    public interface IODiskResult<T extends IOJSONObject> {
        void onIODiskFail(T obj, Exception e);
        void onIODiskSuccess(List<T> list);
    }
    public interface IOJSONDiskResult {
        void onIODiskFail(JSONObject obj, Exception e);
        void onIODiskSuccess(JSONObject obj);
    }

    /**
     * This will save data in a json in the apps data folder.
     * @param context to get files dir
     * @param folder in the files dir of the app
     * @param filename in the files dir of the app
     * @param obj that will be encoded as json data
     * @param resultHandler notified on success or failure, may be null
     */
    public static void asyncSaveToFileOnDisk(final Context context, final String folder, final String filename, final JSONObject obj, final IOJSONDiskResult resultHandler) {
        // The Runnable is run directly, so the disk work and both callbacks happen on the calling
        // thread before this method returns. The caller blocks on file I/O.
        new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getContextFile(context, folder, filename);
                    // Replaces the whole file. The default charset is used, matching readFromFile,
                    // so a save followed by a read round-trips the text.
                    writeToFile(file, obj.toString());

                    if (resultHandler != null) {
                        resultHandler.onIODiskSuccess(obj);
                    }
                } catch (IOException e) {
                    // Reporting is wrapped so that a failure inside Crashlytics cannot replace the
                    // original error or skip the fail callback.
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ex) {
                        // Ignore exceptions logging to Crashlytics
                    }
                    if (resultHandler != null) {
                        resultHandler.onIODiskFail(obj, e);
                    }
                }
            }
        }.run();
    }

    /**
     * This will read data from a json file in the apps data folder.
     * @param context to get files dir
     * @param folder in the files dir of the app
     * @param filename in the files dir of the app
     * @param resultHandler notified on success or failure, may be null
     */
    public static void asyncReadFromFileOnDisk(final Context context, final String folder, final String filename, final IOJSONDiskResult resultHandler) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getContextFile(context, folder, filename);
                    String json = readFromFile(file);
                    JSONObject obj = new JSONObject(json);

                    if (resultHandler != null) {
                        resultHandler.onIODiskSuccess(obj);
                    }
                } catch (IOException | JSONException e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ex) {
                        // Ignore exceptions logging to Crashlytics
                    }
                    if (resultHandler != null) {
                        // No object exists yet when reading fails, so the handler always gets null
                        // here.
                        resultHandler.onIODiskFail(null, e);
                    }
                }
            }
        }.run();
    }

    public static void asyncMoveFile(final Context context, final String folderFrom, final String filenameFrom, final String folderTo, final String filenameTo, final IOJSONDiskResult resultHandler) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    // Both paths go through getContextFile, which creates each folder if it is
                    // missing, so the target folder exists before the rename.
                    if(getContextFile(context, folderFrom, filenameFrom).renameTo(getContextFile(context, folderTo, filenameTo))){
                        if (resultHandler != null) {
                            // A move has no JSON payload, so success is reported with null.
                            resultHandler.onIODiskSuccess(null);
                        }
                    } else {
                        throw new IOException("Could not move " + filenameFrom + " to " + filenameTo);
                    }
                } catch (IOException e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ex) {
                        // Ignore exceptions logging to Crashlytics
                    }
                    if (resultHandler != null) {
                        resultHandler.onIODiskFail(null, e);
                    }
                }
            }
        }.run();
    }



    /**
     * Returns the modification timestamp in epoch milliseconds, not a duration. File.lastModified
     * gives 0 when the file does not exist.
     */
    public static long getFileAge(final Context context, final String folder, final String filename) throws IOException {
        return getContextFile(context, folder, filename).lastModified();
    }

    /**
     * This will read data from a json file in the apps data folder.
     * Only use this if you acknowledge that you are blocking a thread.
     * @param context to get files dir
     * @param folder in the files dir of the app
     * @param filename in the files dir of the app
     * @return the parsed json data
     */
    public static JSONObject blockingReadFromFileOnDisk(final Context context, final String folder, final String filename) throws IOException, JSONException {
        // Unlike the handler-based methods, errors are thrown to the caller and nothing is sent to
        // Crashlytics.
        File file = getContextFile(context, folder, filename);
        String json = readFromFile(file);
        return new JSONObject(json);
    }


    /**
     * This will save data in a json in the apps data folder.
     * @param context to get files dir
     * @param folder in the files dir of the app
     * @param filename in the files dir of the app
     * @param jsonObject that will be encoded as json data
     * @param resultHandler notified on success or failure, may be null
     */
    public static <T extends IOJSONObject> void asyncSaveToFileOnDisk(final Context context, final String folder, final String filename, final T jsonObject, final IODiskResult<T> resultHandler) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getContextFile(context, folder, filename);
                    // toJSON runs before the file is opened, so a JSONException leaves any
                    // existing file untouched.
                    writeToFile(file, jsonObject.toJSON().toString());

                    if (resultHandler != null) {
                        List<T> list = new ArrayList<T>();
                        list.add(jsonObject);
                        resultHandler.onIODiskSuccess(list);
                    }
                } catch (IOException | JSONException e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ex) {
                        // Ignore exceptions logging to Crashlytics
                    }
                    if (resultHandler != null) {
                        resultHandler.onIODiskFail(jsonObject, e);
                    }
                }
            }
        }.run();
    }

    /**
     * This will remove a json file from the apps data folder.
     * @param context to get files dir
     * @param folder in the files dir of the app
     * @param filename in the files dir of the app
     * @param jsonObject that is passed back to the result handler
     * @param resultHandler notified on success or failure, may be null
     */
    public static <T extends IOJSONObject> void asyncRemoveFileFromDisk(final Context context, final String folder, final String filename, final T jsonObject, final IODiskResult<T> resultHandler) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getContextFile(context, folder, filename);
                    file.delete();

                    List<T> list = new ArrayList<T>();
                    list.add(jsonObject);
                    if (resultHandler != null) {
                        resultHandler.onIODiskSuccess(list);
                    }
                } catch (IOException e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ex) {
                        // Ignore exceptions logging to Crashlytics
                    }
                    if (resultHandler != null) {
                        resultHandler.onIODiskFail(jsonObject, e);
                    }
                }
            }
        }.run();
    }

    /**
     * This will read and construct a class for all json files in a given folder in the apps data folder.
     * @param context used to read disk data
     * @param folder in the files dir of the app
     * @param classType that needs a constructor accepting a Context and a JSONObject, and a no-argument constructor
     * @param resultHandler notified on success or failure, may be null
     */
    public static <T extends IOJSONObject> void asyncReadAllInFolderOnDisc(final Context context, final String folder, final Class<T> classType, final IODiskResult<T> resultHandler) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    // Both constructors are looked up before any file is read. If either is
                    // missing, the whole call fails through onIODiskFail with nothing read.
                    Constructor<T> constructor = classType.getDeclaredConstructor(Context.class, JSONObject.class);
                    Constructor<T> defaultConstructor = classType.getDeclaredConstructor();
                    File folderFile = getContextFile(context, folder, null);
                    // Create list of instances to return
                    List<T> list = new ArrayList<T>();
                    // Only plain files are loaded and subdirectories are skipped. File.list gives
                    // no guaranteed order, so the result list is unordered.
                    for(String file: folderFile.list()) {
                        File statFile = new File(folderFile, file);
                        if(!statFile.isDirectory()) {
                            try {
                                String json = readFromFile(statFile);
                                T loaded = constructor.newInstance(context, new JSONObject(json));
                                loaded.setFileName(file);
                                list.add(loaded);
                            } catch (Exception e) {
                                try {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                } catch (Exception ex) {
                                    // Ignore exceptions logging to Crashlytics
                                }
                                // Something went wrong here. Try to call the default constructor.
                                try {
                                    // The fallback instance still carries the file name, so an
                                    // unreadable file appears in the result. If this constructor
                                    // also throws, the file is left out.
                                    T loaded = defaultConstructor.newInstance();
                                    loaded.setFileName(file);
                                    list.add(loaded);
                                } catch (Exception ignored) { /* Skip this file */ }
                            }
                        }
                    }

                    if (resultHandler != null) {
                        resultHandler.onIODiskSuccess(list);
                    }
                } catch (IOException | NoSuchMethodException e) {
                    if (resultHandler != null) {
                        resultHandler.onIODiskFail(null, e);
                    }
                }
            }
        }.run();
    }

    /**
     * Returns a file for the specific context.<br>
     * Will return a folder file if filename is null.
     * @param context to get files dir
     * @param folder in the files dir of the app
     * @param filename in the files dir of the app
     * @return the file, or the folder if filename is null
     */
    static File getContextFile(Context context, String folder, String filename) throws IOException {
        // With folder null the files dir itself is used. mkdir creates only the last level, so a
        // nested folder needs its parent to exist already.
        File dirFile = context.getFilesDir();
        if (folder != null) {
            dirFile = new File(dirFile, folder);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
        }
        if (filename == null) {
            return dirFile;
        } else {
            return new File(dirFile, filename);
        }
    }

    private static String readFromFile(File file) throws IOException {
        BufferedReader stream = null;
        StringBuilder sb = new StringBuilder();
        try {
            stream = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            char[] b = new char[1024];
            int size;
            // read returns -1 at end of stream, which ends the loop. Each pass appends at most
            // 1024 chars.
            while ((size = stream.read(b)) > 0) {
                sb.append(b, 0, size);
            }
            return sb.toString();
        } finally {
            if (stream != null) {
                // Close errors are swallowed so they cannot mask an exception from reading or
                // replace the returned content.
                try { stream.close(); } catch (Exception ex) { }
            }
        }
    }

    private static void writeToFile(File file, String data) throws IOException {
        OutputStreamWriter stream = null;
        try {
            stream = new OutputStreamWriter(new FileOutputStream(file));
            stream.write(data);
            // Flushed here so that a failed write reaches the caller; close errors are dropped.
            stream.flush();
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Exception ex) { }
            }
        }
    }

}
