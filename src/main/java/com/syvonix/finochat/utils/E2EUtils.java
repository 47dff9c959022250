/*
 * Exports the session's end-to-end room keys, protected by a password, and either returns their
 * location in the media cache or copies them into the public Downloads folder. exportKeys gets the
 * key bytes from the crypto module and writes them to the media cache. For a local export it hands
 * the cached file to saveMediaIntoDownloads, which runs saveFileInto on a background executor.
 * Results travel back through nested ApiCallback wrappers: each layer forwards success and each
 * error kind to the caller, and the Downloads layer also shows a toast for every failure. The copy
 * runs off the main thread, while its callbacks arrive on the main thread through onPostExecute or
 * a main-looper Handler.
 */
package com.syvonix.finochat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.MatrixError;

public class E2EUtils {
    private static final String LOG_TAG = E2EUtils.class.getSimpleName();

    /**
     * Export the e2e keys.
     *
     * @param context  the context.
     * @param password the password used to protect the exported keys.
     * @param callback the exported keys file uri
     */
    public static void exportKeys(MXSession session, final Context context, String password, final boolean isLocal, final ApiCallback<String> callback) {
        // Without a crypto module there are no keys to export, so the caller gets a matrix error
        // with code EMPTY and nothing else runs.
        if (session.getCrypto() == null) {
            if (callback != null) {
                callback.onMatrixError(new MatrixError("EMPTY", "没有开启加密"));
            }
            return;
        }

        // The password goes to the crypto module's export, so the bytes received in onSuccess are
        // the protected key file.
        session.getCrypto().exportRoomKeys(password, new ApiCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] info) {
                try {
                    InputStream stream = new ByteArrayInputStream(info);

                    // save the input tream
                    String uri = session.getMediasCache().saveMedia(stream, "syvonix-" + System.currentTimeMillis() + ".txt", "text/plain");

                    stream.close();

                    // For a non-local export, the caller receives the media cache URI and the
                    // Downloads copy is skipped.
                    if (!isLocal) {
                        callback.onSuccess(uri);
                        return;
                    }

                    // The cached URI is turned into a File through its path. The Downloads copy is
                    // named with the local date and time in yyyy-MM-dd HH:mm:ss form.
                    E2EUtils.saveMediaIntoDownloads(context,
                            new File(Uri.parse(uri).getPath()),
                            "syvonix-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()) + ".txt",
                            "text/plain",
                            new SimpleApiCallback<String>() {
                                @Override
                                public void onSuccess(String sharedFileUrl) {
                                    if (callback != null) {
                                        callback.onSuccess(sharedFileUrl);
                                    }
                                }

                                @Override
                                public void onNetworkError(Exception e) {
                                    if (callback != null) {
                                        callback.onNetworkError(e);
                                    }
                                }

                                @Override
                                public void onMatrixError(MatrixError e) {
                                    if (callback != null) {
                                        callback.onMatrixError(e);
                                    }
                                }

                                @Override
                                public void onUnexpectedError(Exception e) {
                                    if (callback != null) {
                                        callback.onUnexpectedError(e);
                                    }
                                }
                            }
                    );
                } catch (Exception e) {
                    // Any exception while writing the cache or starting the copy is reported as a
                    // matrix error with no error code, carrying the exception's message.
                    if (callback != null) {
                        callback.onMatrixError(new MatrixError(null, e.getLocalizedMessage()));
                    }
                }

            }

            // Errors from the key export itself pass straight through to the caller.
            @Override
            public void onNetworkError(Exception e) {
                if (callback != null) {
                    callback.onNetworkError(e);
                }
            }

            @Override
            public void onMatrixError(MatrixError e) {
                if (callback != null) {
                    callback.onMatrixError(e);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                if (callback != null) {
                    callback.onUnexpectedError(e);
                }
            }
        });
    }

    /**
     * Save sourceFile into dstPath.
     *
     * @param sourceFile     the source file
     * @param dstDirPath     the dst path
     * @param outputFilename the filename to use when saving the file (null to use source filename)
     * @param callback       the file path asynchronous callback
     */
    private static void saveFileInto(final File sourceFile, final String dstDirPath, final String outputFilename, final ApiCallback<String> callback) {
        // Both the source file and the directory name must be non-null. Otherwise the caller gets
        // onNetworkError, posted to the main looper so it arrives on the main thread like the
        // task's own results.
        if ((null != sourceFile) && (null != dstDirPath)) {
            // save the file in background
            AsyncTask<Void, Void, Pair<String, Exception>> task = new AsyncTask<Void, Void, Pair<String, Exception>>() {
                @Override
                protected Pair<String, Exception> doInBackground(Void... params) {
                    final int BUFFER_SIZE = 1024 * 10;

                    String filename;

                    // A null output name yields vector_ plus the current milliseconds plus the
                    // source extension. Because index must be above 0, a name that only starts
                    // with a dot, such as .keys, counts as having no extension.
                    if (null != outputFilename) {
                        filename = outputFilename;
                    } else {
                        // retrieve the file extension
                        String fileExtension = "";
                        int index = sourceFile.getName().lastIndexOf(".");
                        if (index > 0) {
                            fileExtension = sourceFile.getName().substring(index);
                        }
                        filename = "vector_" + System.currentTimeMillis() + fileExtension;
                    }

                    // dstDirPath names a public directory type such as Downloads. mkdirs creates
                    // it when absent, and its result is not checked, so a missing folder shows up
                    // later as a write error.
                    File folder = Environment.getExternalStoragePublicDirectory(dstDirPath);
                    if (folder != null) {
                        folder.mkdirs();
                    }

                    File file = new File(folder, filename);

                    String fileBaseText = "";
                    String fileExt = "";

                    // the filename already exists ?
                    if (file.exists()) {
                        int index = filename.lastIndexOf(".");

                        // does filename contains an extension ?
                        if (index > 0) {
                            fileBaseText = filename.substring(0, index);
                            fileExt = filename.substring(index);
                        } else {
                            fileBaseText = filename;

                        }
                        int count = 1;

                        String newFileName = fileBaseText + "(" + count + ")" + fileExt;

                        file = new File(folder, newFileName);

                        while (file.exists()) {
                            newFileName = fileBaseText + "(" + count + ")" + fileExt;
                            file = new File(folder, newFileName);
                            count++;
                        }
                    }

                    // Copy errors are held here instead of being returned at once, so both streams
                    // are still closed below.
                    Exception exception = null;
                    FileInputStream inputStream = null;
                    FileOutputStream outputStream = null;

                    try {
                        file.createNewFile();
                        inputStream = new FileInputStream(sourceFile);
                        outputStream = new FileOutputStream(file);

                        // Copies in 10 KB chunks until read returns -1 at end of file. A read can
                        // fill less than the buffer, so each pass writes only the first len bytes.
                        byte[] buffer = new byte[BUFFER_SIZE];
                        while (true) {
                            int len = inputStream.read(buffer);
                            if (len == -1) {
                                break;
                            }

                            outputStream.write(buffer, 0, len);
                        }
                    } catch (Exception e) {
                        exception = e;
                    }

                    // A failure while closing is returned in place of any earlier copy error, so
                    // only one exception reaches the caller.
                    try {
                        if (null != inputStream) {
                            inputStream.close();
                        }

                        if (null != outputStream) {
                            outputStream.close();
                        }

                    } catch (Exception e) {
                        org.gallarel.androidsdk.util.Log.e(LOG_TAG, "## saveFileInto(): Exception Msg=" + e.getMessage());
                        return new Pair<>(null, e);
                    }

                    // On success, the pair carries the absolute path of the written file. Every
                    // failure carries null there, together with the exception.
                    if (null != exception) {
                        return new Pair<>(null, exception);
                    } else {
                        return new Pair<>(file.getAbsolutePath(), null);
                    }
                }

                @Override
                protected void onPostExecute(Pair<String, Exception> result) {
                    // Runs on the main thread. Any failed copy is reported as onNetworkError, and
                    // the null-result branch covers a task that produced no pair.
                    if (null != callback) {
                        if (null == result) {
                            callback.onNetworkError(new Exception("Null parameters"));
                        } else {
                            if (null != result.first) {
                                callback.onSuccess(result.first);
                            } else {
                                callback.onNetworkError(result.second);
                            }
                        }
                    }
                }
            };

            try {
                // Uses the shared thread pool, so the copy does not queue behind serial
                // AsyncTasks. If scheduling throws, the task is cancelled and onUnexpectedError is
                // posted to the main thread.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } catch (Exception e) {
                org.gallarel.androidsdk.util.Log.e(LOG_TAG, "## saveFileInto() failed " + e.getMessage());
                task.cancel(true);

                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != callback) {
                            callback.onUnexpectedError(e);
                        }
                    }
                });
            }
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onNetworkError(new Exception("Null parameters"));
                    }
                }
            });

        }
    }

    /**
     * Save the provided file into Downloads folder
     *
     * @param context        context
     * @param file           the file to save
     * @param outputFilename the filename to use (null to use the original filename)
     * @param mimeType       the mime type of the media
     * @param callback       the file path asynchronous callback
     */
    @SuppressLint("NewApi")
    private static void saveMediaIntoDownloads(final Context context, final File file, String outputFilename, String mimeType, final SimpleApiCallback<String> callback) {
        // Targets the public Downloads directory and wraps the caller's callback, so every failure
        // first shows its message in a long toast. These callbacks arrive on the main thread,
        // where toasts can be shown.
        saveFileInto(file, Environment.DIRECTORY_DOWNLOADS, outputFilename, new ApiCallback<String>() {
            @Override
            public void onSuccess(String info) {

                // Success forwards the absolute path without a toast.
                if (null != callback) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                if (null != callback) {
                    callback.onNetworkError(e);
                }
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                if (null != callback) {
                    callback.onMatrixError(e);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                if (null != callback) {
                    callback.onUnexpectedError(e);
                }
            }
        });
    }

}
