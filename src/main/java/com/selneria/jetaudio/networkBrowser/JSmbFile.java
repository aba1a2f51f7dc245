/*
 * Provides one readable stream over a remote file reached by WebDAV, SMB2 or SMB1. The protocol is
 * chosen from the path and from an SMB version remembered per host. open() makes this choice
 * synchronously, while open_async() runs the same sequence on an OpenTask that publishes its
 * result into the shared fields under the object's lock. m_openStatus tells callers whether an
 * open is pending, succeeded or failed. Stream calls forward to the chosen RemoteFile, and those
 * returning values give 0, false or -1 when nothing is open.
 */
package com.selneria.jetaudio.networkBrowser;

import unnamed.BackgroundTask;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.NetworkStream;
import unnamed.RemoteFile;
import unnamed.TagReader;

public class JSmbFile extends NetworkStream {
    /**
     * The open remote file from whichever protocol succeeded; null means nothing is open.
     */
    private RemoteFile m_smbFile = null;
    /**
     * 2 while an open is running, 1 after success and 0 after failure; it starts at 1 before any
     * open.
     */
    private int m_openStatus = 1;
    /**
     * The task whose result may still be published; open_async() replaces it and close() clears
     * it.
     */
    private OpenTask m_smbOpenTask;

    @Override
    public boolean
    open (String spath)
    {
        boolean connected = false;
        JSmb2File smb2File;
        JSmb1File smb1File;

        try {
            m_openStatus = 2;
            TagReader wtr = new TagReader(spath, false);

            // WebDAV paths skip the SMB version logic entirely.
            if (FileUtils.isDavProtocol(wtr.getProtocol())) {
                m_smbFile = JDavUtils.openFile(spath);
                if (m_smbFile != null) {
                    m_openStatus = 1;
                    Logger.log("DAV: open OK: "+spath);
                } else {
                    m_openStatus = 0;
                    Logger.log("DAV: open FAIL: "+spath);
                }
            }
            else {
                // Only a value of 0 makes the working version get saved below, so a host already
                // recorded as 1 or 2 keeps its record.
                int protocol = JNetworkUtils.findServerVersionForHost(wtr.getHost());

                if (protocol != 1) { //!= SMB 1 because could be 0 or 2
                    smb2File = JSmb2Utils.openFile(spath);
                    m_smbFile = smb2File;
                    if(smb2File != null){
                        m_openStatus = 1;
                        Logger.log("SMB: SMB2: open OK: "+spath);
                        if (protocol == 0)
                            JNetworkUtils.saveServerVersionForHost(wtr.getHost(), 2);
                    } else {
                        Logger.log("SMB: SMB2: open FAIL: "+spath);
                    }
                }

                // SMB1 is tried when SMB2 was skipped or failed. For example, on an unrecorded
                // host (0) where SMB2 fails but SMB1 opens, 1 is saved and later opens skip SMB2.
                // A host recorded as 2 still falls back to SMB1 on failure, and its record does
                // not change.
                if(m_openStatus != 1) {
                    smb1File = JSmb1Utils.openFile(spath);
                    m_smbFile = smb1File;
                    if(smb1File != null) {
                        m_openStatus = 1;
                        Logger.log("SMB: open OK: "+spath);
                        if (protocol == 0)
                            JNetworkUtils.saveServerVersionForHost(wtr.getHost(), 1);
                    }else{
                        m_openStatus = 0;
                        Logger.log("SMB: open FAIL: "+spath);
                    }
                }

            }


        } catch (Exception ex) {
            ex.printStackTrace();
            m_smbFile = null;
            m_openStatus = 0;
            Logger.log("SMB: open error: "+ex.getMessage());
            // connected is never set, so an exception makes open() return false.
            return connected;
        }
        return m_openStatus == 1;
    }

    /**
     * Runs the same open sequence on a background task and returns true once the task starts. Poll
     * getOpenStatus for 2 (pending), 1 or 0. Any earlier task is cancelled and the current file
     * is closed first.
     */
    @Override
    public boolean
    open_async(String front)
    {
        boolean rval = false;
        try {
            synchronized (this) {
                if (m_smbFile != null) {
                    try { m_smbFile.closeAll(); } catch (Exception ex) { ex.printStackTrace(); }
                }
                m_smbFile = null;
                m_openStatus = 2;

                if (m_smbOpenTask != null) {
                    // The old task may still finish, but before publishing it checks that it is
                    // still current, and otherwise it closes what it opened.
                    m_smbOpenTask.cancel(true);
                }
                m_smbOpenTask = new OpenTask();
                m_smbOpenTask.execute(new String[]{front});
                rval = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rval;
    }

    @Override
    public int
    getOpenStatus()
    {
        // Every poll is logged.
        Logger.log("SMB: Smb1File: openStatus: "+m_openStatus);
        return m_openStatus;
    }

    @Override
    public boolean
    isOpen()
    {
        return m_smbFile != null;
    }

    @Override
    public void
    close()
    {
        // Sharing this lock with the task's publish step means a task that finishes during close()
        // sees it has been replaced and closes its own file instead of storing it.
        synchronized (this) {
            try {
                if (m_smbOpenTask  != null) m_smbOpenTask.cancel(true);
                if (isOpen() && m_smbFile != null) m_smbFile.closeAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            m_smbFile = null;
            m_smbOpenTask = null;
        }
    }

    @Override
    public long
    length()
    {
        // 0 also stands for a stream that is not open.
        long file_size = 0; // default value
        try {
            if(isOpen() && m_smbFile != null) file_size = m_smbFile.length();
        } catch(Exception ex) {
        }
        return file_size;
    }

    @Override
    public boolean
    seek(long newServerPos, int whence)
    {
        try {
            if (isOpen() && m_smbFile != null) {
                return m_smbFile.seek(newServerPos, whence);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public long
    tell()
    {
        try {
            if (isOpen() && m_smbFile != null) {
                return m_smbFile.tell();
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    @Override
    public void
    doAction(int duration)
    {
        if (m_smbFile != null) m_smbFile.doAction(duration);
    }

    @Override
    public int
    read(byte[] buffer, int size)
    {
        try {
            if(isOpen() && m_smbFile != null){
                return m_smbFile.read(buffer, size);
            }
        } catch (Exception ex) {
            Logger.log("SMB: read error");
        }

        // -1 means nothing is open or the read threw.
        return -1;
    }


    //UTILITY CLASSES

    public class OpenTask extends BackgroundTask<String, Integer, Void> {
        @Override
        public void
        onPreExecute ()
        {
            super.onPreExecute();
        }

        /**
         * Mirrors open() and, while still the current task, writes its results into the outer
         * fields from the background thread. An exception sets status 0 and leaves m_smbFile as
         * last assigned.
         */
        @Override
        public Void
        doInBackground (String... params)
        {
            JSmb2File smb2File;
            JSmb1File smb1File;
            // Results stay in locals until the end, so the outer fields are written only under the
            // lock and only by the current task.
            RemoteFile file = null;
            int status = 2;
            try {
                String spath = params[0];
                TagReader wtr = new TagReader(spath, false);

                if (FileUtils.isDavProtocol(wtr.getProtocol())) {
                    file = JDavUtils.openFile(spath);
                    if (file != null) {
                        status = 1;
                        Logger.log("DAV: open OK: "+spath);
                    } else {
                        status = 0;
                        Logger.log("DAV: open FAIL: "+spath);
                    }
                }
                else {
                    int protocol = JNetworkUtils.findServerVersionForHost(wtr.getHost());

                    if (protocol != 1) { //!= SMB 1 because could be 0 or 2
                        smb2File = JSmb2Utils.openFile(spath);
                        file = smb2File;
                        if(smb2File != null){
                            status = 1;
                            Logger.log("SMB: SMB2: open OK: "+spath);
                            if (protocol == 0)
                                JNetworkUtils.saveServerVersionForHost(wtr.getHost(), 2);
                        } else {
                            Logger.log("SMB: SMB2: open FAIL: "+spath);
                        }
                    }

                    // Same SMB1 fallback as open(), including saving the version only for hosts
                    // recorded as 0.
                    if(status != 1) {
                        smb1File = JSmb1Utils.openFile(spath);
                        file = smb1File;
                        if(smb1File != null) {
                            status = 1;
                            Logger.log("SMB: open OK: "+spath);
                            if (protocol == 0)
                                JNetworkUtils.saveServerVersionForHost(wtr.getHost(), 1);
                        }else{
                            status = 0;
                            Logger.log("SMB: open FAIL: "+spath);
                        }
                    }

                }


            } catch (Exception ex) {
                ex.printStackTrace();
                status = 0;
            }

            synchronized (JSmbFile.this) {
                if (m_smbOpenTask == this) {
                    m_smbFile = file;
                    m_openStatus = status;
                    return null;
                }
            }
            // A cancelled or replaced task closes the file it opened, because nothing else holds a
            // reference to it.
            if (file != null) {
                try { file.closeAll(); } catch (Exception ex) { ex.printStackTrace(); }
            }
            return null;
        }

        @Override
        public void
        onPostExecute (Void res)
        {
            super.onPostExecute(res);
        }

        @Override
        public void
        onProgressUpdate (Integer... values)
        {
            super.onProgressUpdate(values);
        }

    }
}
