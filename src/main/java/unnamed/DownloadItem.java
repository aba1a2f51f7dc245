package unnamed;

import android.net.Uri;

/**
 * One queued network download: a remote file, the remote folder it was chosen in (curPath) and the
 * local folder it goes to (dstPath). The part of the file's URL after curPath is rebuilt under
 * dstPath, so files found inside chosen folders keep their subfolders.
 */
public class DownloadItem {
    public final RemoteFile file;
    public String curPath;
    public String dstPath;
    /** The size the source really has, when it differs from the listed one (0: none found). */
    public long resumeOffset;

    public DownloadItem(RemoteFile file) {
        this(file, null, null);
    }

    public DownloadItem(RemoteFile file, String curPath, String dstPath) {
        this.file = file;
        this.curPath = curPath;
        this.dstPath = dstPath;
    }

    public String getUrl() {
        return file.getPath();
    }

    /**
     * The decoded URL for WebDAV files (their URLs are %-escaped), so local names read plainly; the
     * display path (names, as getPathMarker's folder) for cloud files, whose URLs hold ids; else null.
     */
    public String getAltUrl() {
        if (byDisplayPath())
            return file.getRoot();
        return FileUtils.isDavPath(getUrl()) ? Uri.decode(getUrl()) : null;
    }

    public String getTitle() {
        return file.getName();
    }

    public long getSize() {
        return resumeOffset > 0 ? resumeOffset : file.length();
    }

    /** Seconds. */
    public long getModifiedTime() {
        return file.getModifiedTime();
    }

    /** The local folder the file goes to. */
    public String getDirectory() {
        return dstPath;
    }

    /** The remote prefix cut from the URL to get the path under getDirectory(); decoded like getAltUrl(). */
    public String getPathMarker() {
        if (byDisplayPath()) {
            // the display path less as many names as the URL has ids below curPath
            String marker = file.getRoot();
            for (String id : getUrl().substring(curPath.length()).split("/")) {
                if (!id.isEmpty())
                    marker = FileUtils.getParentPath(marker);
            }
            return marker;
        }
        return curPath != null && FileUtils.isDavPath(getUrl()) ? Uri.decode(curPath) : curPath;
    }

    /** A cloud file listed with its display path, below curPath: the local path follows the names. */
    private boolean byDisplayPath() {
        return FileUtils.needsAuthorization(getUrl()) && file.getRoot() != null && curPath != null
                && getUrl().startsWith(curPath);
    }
}
