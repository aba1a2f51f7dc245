package unnamed;

import com.selneria.jetaudio.JSmb2;
import com.selneria.jetaudio.networkBrowser.JSmb2File;
import com.selneria.jetaudio.networkBrowser.JSmb2Share;

/**
 * An SMB2 session on one server, bound to one share at connect time (none for share lists). A
 * handle of 0 means not connected. Folders and files are paths inside the share.
 */
public class Smb2Server {
    public String ip;
    public String host;
    public String port;
    public long handle = 0;

    public Smb2Server(String ip, String host, String port) {
        this.ip = ip;
        this.host = host;
        this.port = port;
    }

    /** Any previous session is released first. */
    public boolean connect(String user, String pass, String share) {
        disconnect();
        handle = JSmb2.connect(ip, host, port, user, pass, share);
        return handle != 0;
    }

    public void disconnect() {
        if (handle != 0) {
            JSmb2.disconnect(handle);
        }
        handle = 0;
    }

    /** null on failure; each share links back to this server. */
    public JSmb2Share[] listShares() {
        try {
            String[] names = JSmb2.listShares(handle);
            JSmb2Share[] shares = new JSmb2Share[names.length];
            for (int i = 0; i < names.length; i++) {
                shares[i] = new JSmb2Share(names[i]);
                shares[i].server = this;
            }
            return shares;
        } catch (Exception e) {
            return null;
        }
    }

    /** null on failure; each file links back to this server. */
    public JSmb2File[] listFiles(String folder) {
        try {
            JSmb2File[] files = JSmb2.listFiles(handle, folder);
            for (JSmb2File file : files) {
                file.server = this;
            }
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    /** null on failure; the open file links back to this server, which stays connected for it. */
    public JSmb2File openFile(String path) {
        try {
            JSmb2File file = JSmb2.openFile(handle, path);
            file.server = this;
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean deleteFile(String path) {
        try {
            return JSmb2.deleteFile(handle, path);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean deleteFolder(String path) {
        try {
            return JSmb2.deleteFolder(handle, path);
        } catch (Exception e) {
            return false;
        }
    }
}
