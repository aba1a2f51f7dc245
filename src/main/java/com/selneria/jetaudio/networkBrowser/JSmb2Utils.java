/*
 * Provides SMB2 browsing, deletion and file opening for paths parsed by TagReader. connect() logs
 * in to the host and share named in the path, so the returned Smb2Server works directly on paths
 * inside that share without a separate share object. Listing rebuilds each entry into a full
 * browsable path inside a NetworkItem and signals failure through ListResult.errorCode. openFile
 * is the one operation that leaves its connection open, for the file it returns.
 */
package com.selneria.jetaudio.networkBrowser;

import android.text.TextUtils;

import java.util.ArrayList;

import unnamed.FileUtils;
import unnamed.ListResult;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.NetworkItem;
import unnamed.Smb2Server;
import unnamed.TagReader;

public class JSmb2Utils {

    /**
     * Returns the connected server, or null on any failure; the share name is passed into the
     * login itself. Connection settings are read from a copy of the reader marked for connection,
     * not from the caller's reader.
     */
    public static Smb2Server
    connect (TagReader wtr)
    {
        try {
            String host = FileUtils.normalizeHost(wtr.getHost());
            String ip = JNetworkUtils.findHostAddress(host,wtr.getProtocol());

            TagReader wtr_conn = new TagReader(wtr);
            wtr_conn.setForConnection(true);

            Smb2Server server = new Smb2Server(ip,host,wtr_conn.getPort());
            boolean connected = server.connect(wtr_conn.getUser(),wtr_conn.getPassword(),wtr_conn.getShare());
            Logger.log("SMB2: DOWNLOAD: server connect: "+connected);
            if (connected) {
                return server;
            }
        } catch(Exception ex) {
        }

        return null;
    }

    /**
     * Lists shares as directory entries, with errorCode -1 when connect fails and -2 when the list
     * is null; null is returned if an exception escapes.
     */
    public static ListResult listShares(TagReader wtr)
    {
        try {
            ListResult results = new ListResult();
            Smb2Server server = connect(wtr);
            if (server != null) {
                JSmb2Share[] shares = server.listShares();
                if (shares != null) {
                    NetworkItem[] results_array = new NetworkItem[shares.length];
                    for (int iX = 0; iX < shares.length; iX++) {
                        TagReader wtr_out = new TagReader(wtr); // keeps protocol, etc.
                        // Each share name is appended to the request path so that buildPath gives
                        // the share's full location.
                        wtr_out.setPath(FileUtils.joinPath(wtr_out.getPath(), shares[iX].name));
                        String spath = JNetworkUtils.buildPath(wtr_out,true, true);
                        JSmb2File share_item = new JSmb2File(spath, 0, true, 0, 0);
                        results_array[iX] = new NetworkItem(share_item);
                    }
                    results.entries = results_array;
                } else {
                    results.errorCode = -2;
                }
                server.disconnect();
            }else{
                results.errorCode = -1;
            }
            return results;
        }catch (Exception e) { }
        return null;
    }

    /**
     * Lists the folder named by the path within its share; -1 means connect failed and -3 means
     * the listing was null. The share path goes to listFiles as it is, with no "/" default for an
     * empty value.
     */
    public static ListResult listFiles(TagReader wtr) {
        try {
            ListResult results = new ListResult();
            Smb2Server server = connect(wtr);
            if (server != null) {
                String folder = wtr.getSharePath();

                JSmb2File[] files = server.listFiles(folder);
                if (files != null) {
                    NetworkItem[] results_array = new NetworkItem[files.length];
                    for (int iX = 0; iX < files.length; iX++) {
                        TagReader wtr_out = new TagReader(wtr); // keeps protocol, etc.
                        JSmb2File oSmbFile = files[iX];
                        // Each entry's path is joined onto the request path and rebuilt into a
                        // full location, overwriting the path the server returned.
                        wtr_out.setPath(FileUtils.joinPath(wtr_out.getPath(), oSmbFile.path));
                        oSmbFile.path = JNetworkUtils.buildPath(wtr_out,true, false);
                        results_array[iX] = new NetworkItem(oSmbFile);
                    }
                    results.entries = results_array;
                } else {
                    results.errorCode = -3;
                }
                server.disconnect();
            } else {
                results.errorCode = -1;
            }
            return results;
        } catch (Exception ex) {
        }
        return null;
    }

    public static ListResult
    listSharesOrFiles (String spath)
    {
        try {
            TagReader wtr = new TagReader(spath, false);
            // An empty path or "/" is the server root, which lists shares; deeper paths list a
            // folder.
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
     * Deletes every item through one connection made from the first item's path and returns how
     * many deletions succeeded, adding those items to file_out when it is not null. All items must
     * be on that server and share, since later paths only supply their path within the share. An
     * empty list or a failed connect returns 0, and an exception returns the count reached so far.
     */
    static public int
    deleteFiles (ArrayList<MediaItem> mis, ArrayList<MediaItem> file_out)
    {
        int num_deleted = 0;

        try {
            if (mis.size() < 1) return 0;

            MediaItem n_mi = mis.get(0);
            TagReader wtr = new TagReader(n_mi.getPath(), false);
            Smb2Server server = JSmb2Utils.connect(wtr);

            if (server == null) return 0;

            for (MediaItem n_it : mis) {
                TagReader wtr_out = new TagReader(n_it.getPath(),false);
                if (n_it.isFolder()) {
                    if (server.deleteFolder(wtr_out.getSharePath())) {
                        num_deleted += 1;
                        if (file_out != null) file_out.add(n_it);
                    }
                }
                else {
                    if (server.deleteFile(wtr_out.getSharePath())) {
                        num_deleted += 1;
                        if (file_out != null) file_out.add(n_it);
                    }
                }
            }

            server.disconnect();
        } catch (Exception e) { }

        return num_deleted;
    }
    
    /**
     * Opens one file for streaming. On success the connection stays open for the caller; when the
     * file cannot be opened, the connection is disconnected before null is returned.
     */
    public static JSmb2File
    openFile(String spath) 
    {
        JSmb2File smbFile = null;

        try {
            TagReader wtr = new TagReader(spath, false);
            Smb2Server server = JSmb2Utils.connect(wtr);
            if (server != null) {
                smbFile = server.openFile(wtr.getSharePath());
                if (smbFile == null) {
                    server.disconnect();
                }
            }
        } catch (Exception ex) {
        }
        return smbFile;
    }

}
