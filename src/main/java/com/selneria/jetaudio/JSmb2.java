/*
 * Opens SMB2/3 connections with smbj and keeps each Server (client, session, optional share) and
 * each OpenFile in one handle map shared by both kinds. connect resolves the host, authenticates,
 * optionally binds a disk share and returns the handle the later calls take. Listing, opening and
 * deleting use the bound share, while listShares uses the session's server service instead. Reads
 * keep their own offset in OpenFile and pass it to each smbj read, so seek only sets a number.
 */
package com.selneria.jetaudio;

import android.text.TextUtils;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
import com.selneria.jetaudio.networkBrowser.JSmb2File;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SMB2/3 sessions (each bound to one share, or to none for share lists) and open files behind
 * number handles, over smbj; share lists through the server service (dcerpc). 0 is never a
 * handle. Times are in seconds.
 */
public class JSmb2 {
    /**
     * Servers and open files share one number space; each method casts to the kind it expects.
     */
    private static final Map<Long, Object> s_handles = new ConcurrentHashMap<>();
    /**
     * Starts at 1, so 0 stays free to signal failure from connect.
     */
    private static final AtomicLong s_nextHandle = new AtomicLong(1);

    /**
     * The client owns the connection, so closing it ends the session too. share is null when
     * connect got no share name; listFiles, openFile and the deletes need it set.
     */
    private static class Server {
        SMBClient client;
        Session session;
        DiskShare share;
    }

    /**
     * smbj reads take an explicit offset, so the current offset is kept here.
     */
    private static class OpenFile {
        File file;
        long position;
    }

    private static long add(Object o) {
        long handle = s_nextHandle.getAndIncrement();
        s_handles.put(handle, o);
        return handle;
    }

    /**
     * smbj paths are relative to the share and use backslashes: "/Music/a.mp3" becomes
     * "Music\a.mp3".
     */
    private static String smbPath(String path) {
        path = path.replace('/', '\\');
        while (path.startsWith("\\")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * ip may be null: the host name is then resolved by DNS, or else as a NetBIOS name. An empty
     * user logs on as guest.
     */
    public static long connect(String ip, String host, String port, String user, String pass, String share) {
        // The client is created before the try so the catch can close it.
        Server server = new Server();
        server.client = new SMBClient();
        try {
            String name = TextUtils.isEmpty(ip) ? host : ip;
            try {
                // The lookup only tests whether the name resolves; its result is discarded and
                // smbj resolves the name again.
                InetAddress.getByName(name);
            } catch (UnknownHostException e) {
                // Falls back to a NetBIOS lookup on the upper-cased name. A null result makes the
                // connect below throw, so 0 is returned.
                name = JSmb1.findAddressForHost(name.toUpperCase());
            }
            // Without a port smbj uses its default. A port that is not a number throws and gives
            // 0.
            Connection connection = TextUtils.isEmpty(port) ? server.client.connect(name)
                    : server.client.connect(name, Integer.parseInt(port));
            // A null domain is passed, and a null password becomes empty.
            server.session = connection.authenticate(TextUtils.isEmpty(user) ? AuthenticationContext.guest()
                    : new AuthenticationContext(user, (pass == null ? "" : pass).toCharArray(), null));
            if (!TextUtils.isEmpty(share)) {
                // A share that is not a disk share fails the cast; it is caught like any other
                // failure.
                server.share = (DiskShare) server.session.connectShare(share);
            }
            return add(server);
        } catch (Exception e) {
            // Closing the client on any failure leaves no half-open connection behind.
            server.client.close();
            return 0;
        }
    }

    public static void disconnect(long handle) {
        // Closing the client ends its connection and session.
        Object server = s_handles.remove(handle);
        if (server != null) {
            ((Server) server).client.close();
        }
    }

    /** Names of the server's disk shares; administrative shares (name$) are left out. */
    public static String[] listShares(long handle) throws Exception {
        // Asks through the session's SRVSVC pipe, so no share needs to be bound.
        ServerService service = new ServerService(SMBTransportFactories.SRVSVC.getTransport(((Server) s_handles.get(handle)).session));
        ArrayList<String> names = new ArrayList<>();
        for (NetShareInfo1 info : service.getShares1()) {
            // Type 0 is a plain disk share, so printers, IPC and special shares with extra type
            // bits are left out.
            if (info.getType() == 0 && !info.getNetName().endsWith("$")) {
                names.add(info.getNetName());
            }
        }
        return names.toArray(new String[0]);
    }

    /** The entries of a folder of the session's share, by bare name. */
    public static JSmb2File[] listFiles(long handle, String folder) throws Exception {
        ArrayList<JSmb2File> files = new ArrayList<>();
        for (FileIdBothDirectoryInformation info : ((Server) s_handles.get(handle)).share.list(smbPath(folder))) {
            String name = info.getFileName();
            // Servers list "." and ".." for the folder and its parent.
            if (!name.equals(".") && !name.equals("..")) {
                // The directory bit of the attribute mask marks folders; they get size 0.
                boolean dir = (info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
                // Time is converted from ms to seconds.
                files.add(new JSmb2File(name, 0, dir, dir ? 0 : info.getEndOfFile(), info.getLastWriteTime().toEpochMillis() / 1000));
            }
        }
        return files.toArray(new JSmb2File[0]);
    }

    public static JSmb2File openFile(long handle, String path) throws Exception {
        OpenFile open = new OpenFile();
        // Read access and FILE_OPEN, so a missing file throws instead of being created. ALL share
        // access lets others keep using the file while it is open.
        open.file = ((Server) s_handles.get(handle)).share.openFile(smbPath(path), EnumSet.of(AccessMask.GENERIC_READ),
                null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
        FileAllInformation info = open.file.getFileInformation();
        // The path is returned as passed and the position starts at 0.
        return new JSmb2File(path, add(open), false, info.getStandardInformation().getEndOfFile(),
                info.getBasicInformation().getLastWriteTime().toEpochMillis() / 1000);
    }

    public static boolean deleteFile(long handle, String path) throws Exception {
        ((Server) s_handles.get(handle)).share.rm(smbPath(path));
        return true;
    }

    /** Removes the folder with everything in it. */
    public static boolean deleteFolder(long handle, String path) throws Exception {
        ((Server) s_handles.get(handle)).share.rmdir(smbPath(path), true);
        return true;
    }

    public static void closeFile(long handle, long fileID) throws Exception {
        // Removed before closing, so an unknown id is ignored.
        Object open = s_handles.remove(fileID);
        if (open != null) {
            ((OpenFile) open).file.close();
        }
    }

    /** Bytes read, 0 at the end of the file, -1 on error. */
    public static int read(long handle, long fileID, byte[] buffer, int size) {
        try {
            OpenFile open = (OpenFile) s_handles.get(fileID);
            // Reads at the stored offset; 0 or less counts as the end of the file.
            int n = open.file.read(buffer, open.position, 0, size);
            if (n <= 0) {
                return 0;
            }
            // Only successful reads move the offset.
            open.position += n;
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    /** whence 0 from the start, 1 from the current position; the new position, or -1. */
    public static long seek(long handle, long fileID, long pos, int whence) {
        OpenFile open = (OpenFile) s_handles.get(fileID);
        if (open == null) {
            return -1;
        }
        // Any whence other than 1 is taken as absolute. No bounds are checked; a read past the end
        // returns 0.
        open.position = whence == 1 ? open.position + pos : pos;
        return open.position;
    }

    /** Playback hints (buffering time) need nothing from an SMB2 session. */
    public static void doAction(long handle, int duration) {
    }
}
