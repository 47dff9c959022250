/*
 * Reads the duration of an audio file through MediaMetadataRetriever, remembers it per path in a
 * small LRU cache, and formats millisecond durations as minutes and seconds.
 */
package com.syvonix.finochat.utils;

import android.media.MediaMetadataRetriever;
import android.util.LruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class MediaMetaDataUtils {
    private static final String LOG_TAG = MediaMetaDataUtils.class.getSimpleName();

    /**
     * Holds up to 30 paths. A cached path returns its stored value even if the file on disk later
     * changes.
     */
    private static final LruCache<String, Long> durationCache = new LruCache<>(30);

    private static final DateFormat MINI_SEC_FORMAT;

    static {
        MINI_SEC_FORMAT = new SimpleDateFormat("mm:ss", Locale.ROOT);
        // GMT keeps the device time zone from adding an offset, so the value reads as elapsed
        // time: 125000 ms prints as 02:05.
        MINI_SEC_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static String formatDuration(long duration) {
        return MINI_SEC_FORMAT.format(duration);
    }

    public static long getAudioFileDuration(String path) {
        Long duration = durationCache.get(path);
        if (duration != null) {
            return duration;
        }

        // Any failure, such as a missing file or an unparsable duration, is logged and gives 0.
        // Nothing is cached then, so the next call tries again.
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            File file = new File(path);
            try (FileInputStream fis = new FileInputStream(file.getAbsolutePath())) {
                FileDescriptor fileDescriptor = fis.getFD();
                mmr.setDataSource(fileDescriptor);
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Long.parseLong(durationStr);
                durationCache.put(path, duration);
                return duration;
            } finally {
                // Release runs on both success and failure, freeing the retriever's native
                // resources.
                mmr.release();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getAudioFileDuration", e);
            return 0;
        }
    }

    public static String getAudioFileDurationStr(String path) {
        // The value is in milliseconds, which is what formatDuration expects.
        long secs = getAudioFileDuration(path);
        return formatDuration(secs);
    }
}
