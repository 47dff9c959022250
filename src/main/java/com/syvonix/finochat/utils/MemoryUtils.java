/*
 * Checks whether free storage can hold a file of a given size. It queries external and internal
 * storage through StatFs, computing free space as available block count times block size.
 */
package com.syvonix.finochat.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryUtils {

    /**
     * Returned as the external size when that storage is not mounted.
     */
    private static final int ERROR = -1;

    public static boolean MemoryAvailable(long fileSize) {
        long availableMemorySize;
        //获取可使用内存大小
        if (externalMemoryAvailable()) {   //存储卡是否可用
            long externalMemory = getAvailableExternalMemorySize();
            // Adds a 1 MiB margin, so a 5 MiB file (5242880 bytes) needs more than 6291456 bytes
            // free.
            fileSize = fileSize + 1024 * 1024 * 1;  //多加1M的剩余大小
            if (externalMemory > fileSize) {
                return true;
            }

            // When external storage lacks room, internal storage is checked too, so enough space
            // on either one gives true.
            long internalMemory = getAvailableInternalMemorySize();
            if (internalMemory > fileSize) {
                return true;
            }

            return false;
        } else {
            availableMemorySize = getAvailableInternalMemorySize();
            fileSize = fileSize + 1024 * 1024 * 1;  //多加1M的剩余大小
            if (availableMemorySize > fileSize) {
                return true;
            }
            return false;
        }
    }

    /**
     * 外部存储是否可用
     */
    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取外部存储可用容量
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are held as long, so the product in bytes does not overflow int on
            // large volumes.
            return availableBlocks * blockSize;
        } else {
            return ERROR;
        }
    }

    /**
     * 获取内部可用存储容量
     */
    public static long getAvailableInternalMemorySize() {
        // Measures the volume holding the system data directory, where internal app storage lives.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }
}
