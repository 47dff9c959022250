package com.syvonix.finochat.utils;

import android.os.PowerManager;

/**
 * PowerManager.WakeLock calls for AudioPlayService: kotlinc 1.7 with -Xuse-old-class-files-reading (which the
 * jetified AARs need) sees no members on android-all's WakeLock, javac does.
 */
final class WakeLocks {
    private WakeLocks() {
    }

    static boolean isHeld(PowerManager.WakeLock lock) {
        return lock != null && lock.isHeld();
    }

    static void acquire(PowerManager.WakeLock lock, long timeout) {
        if (lock != null) lock.acquire(timeout);
    }

    static void release(PowerManager.WakeLock lock) {
        if (lock != null) lock.release();
    }
}
