package unnamed;

import com.selneria.jetaudio.networkBrowser.JMusicDiskCacheManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Size-bounded folder of cached remote files, one file per remote path, least recently used dropped first.
 */
public class DiskCache {
    private final File mDir;
    private final long mMaxSize;

    public DiskCache(File dir, long maxSize) {
        mDir = dir;
        mMaxSize = maxSize;
    }

    /** The cached copy of the remote path, or null when there is none. */
    public File getFile(String path) {
        File file = new File(mDir, JMusicDiskCacheManager.getKeyFromPath(path));
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    /** Makes room for size bytes under the path's key by removing the oldest other entries. */
    public void put(String path, long size) {
        String key = JMusicDiskCacheManager.getKeyFromPath(path);
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = size;
        for (File f : files) {
            if (!f.getName().equals(key)) {
                total += f.length();
            }
        }
        for (int i = 0; i < files.length && total > mMaxSize; i++) {
            if (!files[i].getName().equals(key)) {
                total -= files[i].length();
                files[i].delete();
            }
        }
        new File(mDir, key).setLastModified(System.currentTimeMillis());
    }

    public void clear() {
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
