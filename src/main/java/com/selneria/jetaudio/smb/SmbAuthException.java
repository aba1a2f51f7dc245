package com.selneria.jetaudio.smb;

/**
 * An SMB failure caused by the credentials (logon failure, access denied).
 */
public class SmbAuthException extends SmbException {

    public SmbAuthException(int status) {
        super(status, false);
    }
}
