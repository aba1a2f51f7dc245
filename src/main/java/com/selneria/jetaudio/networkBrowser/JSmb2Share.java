/*
 * Holds an SMB2 share's name and an optional server reference that starts null.
 */
package com.selneria.jetaudio.networkBrowser;

import unnamed.Smb2Server;

public class JSmb2Share {
    public String name;
    public Smb2Server server;

    public JSmb2Share() {
        this("");
    }

    public JSmb2Share(String name) {
        this.name = name;
        server = null;
    }

}
