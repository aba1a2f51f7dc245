package com.selneria.jetaudio;

import android.text.TextUtils;

import com.selneria.jetaudio.networkBrowser.JSmb1File;
import com.selneria.jetaudio.networkBrowser.JSmb1Share;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * SMB1 (CIFS) sessions, shares and open files behind number handles, over jcifs. A session is the
 * server's root, a share its root folder and a file an open SmbRandomAccessFile; 0 is never a
 * handle. Paths inside a share come with backslashes. Times are in seconds.
 */
public class JSmb1 {
    private static final Map<Long, Object> s_handles = new ConcurrentHashMap<>();
    private static final AtomicInteger s_nextHandle = new AtomicInteger(1);

    private static int add(Object o) {
        int handle = s_nextHandle.getAndIncrement();
        s_handles.put((long) handle, o);
        return handle;
    }

    private static SmbFile shareFile(int shareID, String path) throws Exception {
        path = path.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new SmbFile((SmbFile) s_handles.get((long) shareID), path);
    }

    /** NetBIOS name to dotted address, or null. */
    public static String findAddressForHost(String name) {
        try {
            return NbtAddress.getByName(name).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** ip may be null: the host name is then resolved by jcifs. An empty user logs on anonymously. */
    public static long connect(String ip, String host, String port, String user, String pass) {
        try {
            NtlmPasswordAuthentication auth = TextUtils.isEmpty(user) ? NtlmPasswordAuthentication.ANONYMOUS
                    : new NtlmPasswordAuthentication(null, user, pass);
            String server = TextUtils.isEmpty(ip) ? host : ip;
            SmbFile root = new SmbFile("smb://" + server + (TextUtils.isEmpty(port) ? "" : ":" + port) + "/", auth);
            root.connect();
            return add(root);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void disconnect(long handle) {
        s_handles.remove(handle);
    }

    /** The server's disk shares, not opened; administrative shares (name$) are left out. */
    public static JSmb1Share[] listShares(long handle) throws Exception {
        ArrayList<JSmb1Share> shares = new ArrayList<>();
        for (SmbFile f : ((SmbFile) s_handles.get(handle)).listFiles()) {
            String name = f.getName().replace("/", "");
            if (f.getType() == SmbFile.TYPE_SHARE && !name.endsWith("$")) {
                shares.add(new JSmb1Share(name));
            }
        }
        return shares.toArray(new JSmb1Share[0]);
    }

    /** null when the share does not exist or cannot be reached. */
    public static JSmb1Share openShare(long handle, String name) {
        try {
            SmbFile share = new SmbFile((SmbFile) s_handles.get(handle), name + "/");
            return share.exists() ? new JSmb1Share(name, add(share)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeShare(long handle, int shareID) {
        s_handles.remove((long) shareID);
    }

    /** pattern is a folder and a wildcard ("\Music\*"); entries carry their bare names. */
    public static JSmb1File[] listFiles(long handle, int shareID, String pattern) throws Exception {
        String folder = pattern.substring(0, pattern.lastIndexOf('\\') + 1);
        SmbFile[] files = shareFile(shareID, folder).listFiles();
        JSmb1File[] result = new JSmb1File[files.length];
        for (int i = 0; i < files.length; i++) {
            SmbFile f = files[i];
            boolean dir = f.isDirectory();
            result[i] = new JSmb1File(f.getName().replace("/", ""), 0, dir, dir ? 0 : f.length(), f.lastModified() / 1000);
        }
        return result;
    }

    /** null when there is no such file (jcifs's read mode would create it). */
    public static JSmb1File openFile(long handle, int shareID, String path) throws Exception {
        SmbFile file = shareFile(shareID, path);
        if (!file.isFile()) {
            return null;
        }
        SmbRandomAccessFile raf = new SmbRandomAccessFile(file, "r");
        return new JSmb1File(path, add(raf), false, raf.length(), file.lastModified() / 1000);
    }

    public static void closeFile(long handle, int fileID) throws Exception {
        SmbRandomAccessFile raf = (SmbRandomAccessFile) s_handles.remove((long) fileID);
        if (raf != null) {
            raf.close();
        }
    }

    /** Bytes read, 0 at the end of the file, -1 on error. */
    public static int read(long handle, int fileID, byte[] buffer, int length) {
        try {
            int n = ((SmbRandomAccessFile) s_handles.get((long) fileID)).read(buffer, 0, length);
            return n < 0 ? 0 : n;
        } catch (Exception e) {
            return -1;
        }
    }

    /** whence 0 from the start, 1 from the current position; the new position, or -1. */
    public static long seek(long handle, int fileID, long offset, int whence) {
        try {
            SmbRandomAccessFile raf = (SmbRandomAccessFile) s_handles.get((long) fileID);
            raf.seek(whence == 1 ? raf.getFilePointer() + offset : offset);
            return raf.getFilePointer();
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean deleteFile(long handle, int shareID, String path) throws Exception {
        shareFile(shareID, path).delete();
        return true;
    }

    /** Removes the folder with everything in it. */
    public static boolean deleteFolder(long handle, int shareID, String path) throws Exception {
        shareFile(shareID, path.endsWith("/") || path.endsWith("\\") ? path : path + "/").delete();
        return true;
    }

    /** Playback hints (buffering time) need nothing from an SMB1 session. */
    public static void doAction(long handle, int param) {
    }
}
