package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloaded artwork on disk, one file per art key, trimmed by DiskCache's size bound. An empty
 * file records a web lookup that found nothing, so it is not repeated.
 */
public class DiskArtCache extends DiskCache {

    private final File mDir;

    public DiskArtCache(File dir, long maxSize) {
        super(dir, maxSize);
        mDir = dir;
    }

    private static String fileKey(String key, long albumId, long artistId) {
        return Integer.toHexString(String.valueOf(key).hashCode()) + "_" + albumId + "_" + artistId;
    }

    public synchronized Bitmap get(String key, long albumId, long artistId, int width, int height) {
        File file = getFile(fileKey(key, albumId, artistId));
        if (file == null || file.length() == 0) {
            return null;
        }
        return BitmapCompressor.decodeFile(file.getAbsolutePath(), width, height, 1);
    }

    /** True for a stored image and for a recorded miss. */
    public synchronized boolean contains(String key, long albumId, long artistId) {
        return getFile(fileKey(key, albumId, artistId)) != null;
    }

    /** data null records a miss. */
    public synchronized void put(String key, long albumId, long artistId, byte[] data) {
        String name = fileKey(key, albumId, artistId);
        mDir.mkdirs();
        File file = new File(mDir, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (data != null) {
                    out.write(data);
                }
            } finally {
                out.close();
            }
            put(name, file.length());
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }
}
