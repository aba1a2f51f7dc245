package com.selneria.jetaudio.smb;

import java.io.IOException;

/**
 * An SMB failure carrying its NT status code (or, with winerr, a Windows error code).
 */
public class SmbException extends IOException {
    public final int status;

    public SmbException(int status, boolean winerr) {
        super((winerr ? "Windows error 0x" : "NT status 0x") + Integer.toHexString(status));
        this.status = status;
    }
}
