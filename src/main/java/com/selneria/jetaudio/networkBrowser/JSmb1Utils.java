/*
 * Browses, deletes and opens files on SMB1 servers for paths parsed by TagReader. Each operation
 * starts with connect(), which resolves the host to an address and logs in with the path's
 * credentials. It then opens a share by name and works on paths relative to that share. Listing
 * turns each share or directory entry back into a full browsable path string wrapped in a
 * NetworkItem, and reports failure through ListResult.errorCode. On their normal path, listing and
 * deleting disconnect before returning, while openFile hands back a file whose share and
 * connection stay open.
 */
package com.selneria.jetaudio.networkBrowser;

import android.text.TextUtils;

import java.util.ArrayList;

import unnamed.FileUtils;
import unnamed.ListResult;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.NetworkItem;
import unnamed.SmbConnection;
import unnamed.TagReader;

public class JSmb1Utils {

    /**
     * Returns a logged-in connection, or null when resolution, login or anything else fails;
     * exceptions are swallowed, so callers only need to test for null. Port and credentials are
     * read from a copy of the reader, so setForConnection is applied to the copy rather than to
     * the caller's reader.
     */
    public static SmbConnection
    connect (TagReader wtr)
    {
        try {
            String host = FileUtils.normalizeHost(wtr.getHost());
            String ip = JNetworkUtils.findHostAddress(host,wtr.getProtocol());

            TagReader wtr_conn = new TagReader(wtr);
            wtr_conn.setForConnection(true);

            SmbConnection conn = new SmbConnection(ip,host,wtr_conn.getPort());
            boolean connected = conn.connect(wtr_conn.getUser(),wtr_conn.getPassword());
            Logger.log("SMB1: DOWNLOAD: server connect: "+connected);
            if (connected) {
                return conn;
            }
        } catch(Exception ex) {
        }

        return null;
    }

    /**
     * Lists the server's shares as directory entries. errorCode is -1 when connect fails and -2
     * when the share list is null, and null is returned if an exception escapes.
     */
    public static ListResult listShares(TagReader wtr)
    {
        try {
            ListResult results = new ListResult();
            SmbConnection conn = JSmb1Utils.connect(wtr);
            if (conn != null) {
                JSmb1Share[] shares = conn.listShares();
                if (shares != null) {
                    NetworkItem[] results_array = new NetworkItem[shares.length];
                    for (int iX = 0; iX < shares.length; iX++) {
                        TagReader wtr_out = new TagReader(wtr); // keeps protocol, etc.
                        // Appends the share name to the request path so that buildPath yields a
                        // full location for that share, which the browser can open next.
                        wtr_out.setPath(FileUtils.joinPath(wtr_out.getPath(), shares[iX].name));
                        String spath = JNetworkUtils.buildPath(wtr_out,true, true);
                        // Shares are built as directories with file ID, size and time all 0, so
                        // they are listing entries only and never open streams.
                        JSmb1File share_item = new JSmb1File(spath, 0, true, 0, 0);
                        results_array[iX] = new NetworkItem(share_item);
                    }
                    results.entries = results_array;
                } else {
                    results.errorCode = -2;
                }
                conn.disconnect();
            }else{
                results.errorCode = -1;
            }
            return results;
        }catch (Exception e) {
        }
        return null;
    }

    /**
     * Lists one directory inside a share. Error codes are -1 when connect fails, -2 when the share
     * cannot be opened and -3 when the directory listing is null. With an empty share name nothing
     * is listed and no error code is set, though the connection is still disconnected.
     */
    public static ListResult listFiles(TagReader wtr) {
        try {
            ListResult results = new ListResult();
            SmbConnection conn = JSmb1Utils.connect(wtr);
            if (conn != null) {
                String share = wtr.getShare();
                String folder = wtr.getSharePath();
                if (!TextUtils.isEmpty(share)) {
                    JSmb1Share smb_share = conn.openShare(share);
                    if (smb_share != null) {
                        // An empty path within the share lists the share root "/".
                        JSmb1File[] files = smb_share.listFiles(TextUtils.isEmpty(folder) ? "/" : folder);
                        if (files != null) {
                            NetworkItem[] results_array = new NetworkItem[files.length];
                            for (int iX = 0; iX < files.length; iX++) {
                                TagReader wtr_out = new TagReader(wtr); // keeps protocol, etc.
                                JSmb1File oSmbFile = files[iX];
                                // The entry's path field, as listed, is joined onto the request
                                // path and then overwritten with the rebuilt full location, so
                                // callers receive browsable paths.
                                wtr_out.setPath(FileUtils.joinPath(wtr_out.getPath(), oSmbFile.path));
                                oSmbFile.path = JNetworkUtils.buildPath(wtr_out,true, false);
                                results_array[iX] = new NetworkItem(oSmbFile);
                            }
                            results.entries = results_array;
                        } else {
                            results.errorCode = -3;
                        }
                        smb_share.close();
                    } else {
                        results.errorCode = -2;
                    }
                }

                conn.disconnect();
            } else {
                results.errorCode = -1;
            }
            return results;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Dispatches on the parsed path: an empty path or "/" is the server root, so shares are
     * listed, and anything deeper is treated as a share plus folder.
     */
    public static ListResult
    listSharesOrFiles (String spath)
    {
        try {
            TagReader wtr = new TagReader(spath, false);
            if (TextUtils.isEmpty(wtr.getPath()) || wtr.getPath().equals("/")) {
                return listShares(wtr);
            }
            else {
                return listFiles(wtr);
            }
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * Deletes folders with deleteFolder and files with deleteFile, and returns how many deletions
     * succeeded; when file_out is not null, each successful item is appended to it. Only the first
     * item's path picks the connection and share, so every item must be on that same server and
     * share, because later paths only supply their path within the share. Returns 0 for an empty
     * list or when connect or openShare fails.
     */
    static public int
    deleteFiles (ArrayList<MediaItem> mis, ArrayList<MediaItem> file_out)
    {
        JSmb1Share SMB_share = null;
        SmbConnection SMB_conn = null;
        int num_deleted = 0;

        try {
            if (mis.size() < 1) return 0;

            MediaItem n_mi = mis.get(0);
            TagReader wtr = new TagReader(n_mi.getPath(), false);
            SMB_conn = JSmb1Utils.connect(wtr);
            if (SMB_conn != null) {
                SMB_share = SMB_conn.openShare(wtr.getShare());
            }

            if (SMB_conn != null && SMB_share != null) {
                for (MediaItem n_it : mis) {
                    TagReader wtr_out = new TagReader(n_it.getPath(),false);
                    if (n_it.isFolder()) {
                        if (SMB_share.deleteFolder(wtr_out.getSharePath())) {
                            num_deleted += 1;
                            if (file_out != null) file_out.add(n_it);
                        }
                    }
                    else {
                        if (SMB_share.deleteFile(wtr_out.getSharePath())) {
                            num_deleted += 1;
                            if (file_out != null) file_out.add(n_it);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // An exception stops the loop and returns the count reached so far.
            return num_deleted;
        }

        // The share is closed before the connection it belongs to, and failures while closing are
        // ignored.
        try {
            if (SMB_share != null) SMB_share.close();
            if (SMB_conn != null) SMB_conn.disconnect();
        } catch (Exception e) { }

        return num_deleted;
    }

    /**
     * Opens one file for streaming and returns it, or returns null. On success the share and
     * connection are left open for the returned file. When the file cannot be opened,
     * share.closeAll() is called; when the share cannot be opened, the connection is disconnected.
     */
    public static JSmb1File openFile(String spath) {
        JSmb1File smbFile = null;

        try {
            TagReader wtr = new TagReader(spath, false);
            SmbConnection conn = JSmb1Utils.connect(wtr);
            if (conn != null) {
                JSmb1Share share = null;
                share = conn.openShare(wtr.getShare());
                if(share != null) {
                    smbFile = share.openFile(wtr.getSharePath());
                    if (smbFile == null) {
                        share.closeAll();
                    }
                }
                else {
                    conn.disconnect();
                }
            }
        } catch (Exception ex) {
        }
        return smbFile;
    }

}
