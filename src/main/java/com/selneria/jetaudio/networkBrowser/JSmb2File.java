/*
 * Represents one SMB2 file or directory, either as a listing entry or as an open stream driven
 * through the JSmb2 calls. Each I/O call passes the shared Smb2Server's handle together with this
 * file's fileID. A fileID of 0 marks the file as closed, so listing entries built with ID 0 are
 * never open.
 */
package com.selneria.jetaudio.networkBrowser;

import com.selneria.jetaudio.JSmb2;

import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.RemoteFile;
import unnamed.Smb2Server;

public class JSmb2File extends RemoteFile {
    public String path;
    public String fileName;
    /**
     * Handle of the open file for JSmb2 calls; 0 means not open, and close() resets it to 0.
     */
    public long fileID;
    public long fileTime;
    public long fileSize;
    public boolean isDirectory;
    public Smb2Server server = null; // disconnected in closeAll()

    public JSmb2File
    () {
        this("", 0,false, 0,0);
    }

    public JSmb2File
    (String path, long fileID, boolean isDirectory, long fileSize, long fileTime)
    {
        this.path = path;
        // fileName is derived once here and is not refreshed when the public path field is
        // reassigned later.
        this.fileName = FileUtils.getFileName(path, true);

        this.fileID = fileID;
        this.isDirectory = isDirectory;
        this.fileSize = fileSize;
        this.fileTime=fileTime;
    }

    @Override
    public long length ()
    {
        try { return fileSize; }
        catch(Exception ex)   { return 0; }
    }

    @Override
    public boolean seek(long newServerPos, int whence)
    {
        try {
            if (isOpen()) {
                // An end-relative seek is turned into an absolute one using the cached size, e.g.
                // seek(-100, 2) on a 5000-byte file becomes seek(4900, 0).
                if (whence == 2) { // move to end of file
                    whence = 0; // seek_set
                    newServerPos += fileSize;
                }
                long ret = JSmb2.seek(server.handle, fileID, newServerPos, whence);
                return ret >= 0;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public long tell()
    {
        try {
            if (isOpen()) {
                // A relative seek of 0 leaves the position unchanged, and its result is returned
                // as the current position.
                return JSmb2.seek(server.handle, fileID, 0, 1);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    @Override
    public boolean isOpen(){
        return fileID != 0;
    }

    @Override
    public void close () {
        try {
            if ((server.handle != 0) && (fileID != 0)) {
                JSmb2.closeFile(server.handle, fileID);
            }
            // fileID is cleared even when the close call is skipped because the server handle is
            // 0, so isOpen() reports false afterwards.
            fileID = 0;
        }catch(Exception ex) { }
    }

    @Override
    public void closeAll () {
        close();

        server.disconnect();
    }

    @Override
    public void
    doAction(int duration)
    {
        try {
            JSmb2.doAction(server.handle, duration);
        } catch (Exception ex) {
        }
    }

    @Override
    public int read(byte[] buffer, int size)
    {
        try {
            if (isOpen()) {
                int results = JSmb2.read(server.handle, fileID, buffer, size);
                return results;
            }
        } catch (Exception ex) {
            Logger.log("SMB: read error");
        }
        // -1 means the file is not open or the read threw.
        return -1;
    }

}
