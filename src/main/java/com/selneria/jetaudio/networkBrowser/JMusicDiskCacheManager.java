/*
 * Keeps one app-wide disk cache of music files in a "music_cache" folder under the external cache
 * directory. initRootDir must run first to set the folder and the byte limit. The DiskCache is
 * created on the first clear, get or put using those values. Every cache operation runs while
 * holding mLock, so they do not overlap across threads.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import unnamed.AppSettings;
import unnamed.AudioFormatUtil;
import unnamed.DiskCache;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.TextHelper;

public class JMusicDiskCacheManager {
    private static File m_rootDir;
    private static long m_maxCacheSize;
    private static DiskCache m_musicDiskCache;

    //guards all cache access
    private static Object mLock = new Object();

    public static void clear() {
        synchronized (mLock) {
            prepareDiskCache();
            if (m_musicDiskCache != null) {
                m_musicDiskCache.clear();
            }
        }
    }

    /**
     * Returns the canonical path of the cached file for filePath. If there is no cache, or getFile
     * fails or yields null, the exception is caught and null is returned.
     */
    public static String get(String filePath) {
        synchronized (mLock) {
            prepareDiskCache();
            try {
                return m_musicDiskCache == null ? null : m_musicDiskCache.getFile(filePath).getCanonicalPath();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Sanitizes the path into a file-name-safe key and then turns tabs into underscores.
     */
    public static String getKeyFromPath(String path) {
        String key = TextHelper.sanitizeFileName(path);
        key = key.replace('\t', '_');

        return key;
    }

    public static long getMaxCacheSize() {
        return m_maxCacheSize;
    }

    /**
     * Returns null if initRootDir has not run yet, because the null root throws and the exception
     * is caught.
     */
    public static String getRootDir() {
        try {
            return m_rootDir.getCanonicalPath();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only the first call has an effect; later calls keep the first context's directory and limit.
     */
    public static void initRootDir(Context context) {
        if (m_rootDir == null) {
            m_rootDir = new File(context.getExternalCacheDir(), "music_cache");

            //500MB minimum size for the cache
            m_maxCacheSize = 500 * 1024 * 1024;

            // The quota replaces the 500 MiB default (524,288,000 bytes); any failure keeps the
            // default.
            if (AppSettings.supportsCacheQuota()) {
                try {
                    StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                    UUID appSpecificInternalDirUuid = storageManager.getUuidForPath(context.getCacheDir());
                    m_maxCacheSize = storageManager.getCacheQuotaBytes(appSpecificInternalDirUuid);
                } catch (Exception e) {
                    //ignore
                }
            }

            // Floors the limit at 500 MiB, so a 200 MiB quota becomes 500 MiB.
            m_maxCacheSize = Math.max(m_maxCacheSize, 500 * 1024 * 1024);

            Logger.log("CACHE Quota Bytes: " + AudioFormatUtil.formatSize(m_maxCacheSize));

            //100MB cache on low-memory devices
            if (FeatureFlags.isLowMemory()) {
                // Applied after the log line, so on low-memory devices the log shows the larger
                // value while the cache gets 100 MiB (104,857,600 bytes).
                m_maxCacheSize = 100 * 1024 * 1024;
            }
        }
    }

    /**
     * Requires initRootDir to have run; with a null root, mkdirs throws out of clear, get and put,
     * since it runs outside their try blocks. The limit is fixed when the DiskCache is created.
     */
    private static void prepareDiskCache() {
        synchronized (mLock) {
            if (m_musicDiskCache == null) {
                m_rootDir.mkdirs();
                m_musicDiskCache = new DiskCache(m_rootDir, m_maxCacheSize);
            }
        }
    }

    /**
     * Records filePath with its size in the cache; any exception from DiskCache is ignored.
     */
    public static void put(String filePath, long fileSize) {
        synchronized (mLock) {
            prepareDiskCache();
            try {
                if (m_musicDiskCache != null) {
                    m_musicDiskCache.put(filePath, fileSize);
                }
            } catch (Exception e) {
                //ignore
            }
        }

    }
}
