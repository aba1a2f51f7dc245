// Stand-in for NanoHTTPD 3.x DefaultTempFile (not served): the 2.3.1 fi.iki.elonen.NanoHTTPD.DefaultTempFile under the 3.x name.
package org.nanohttpd.protocols.http.tempfiles;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import fi.iki.elonen.NanoHTTPD;

public class DefaultTempFile implements ITempFile {

    private final NanoHTTPD.DefaultTempFile file;

    public DefaultTempFile(File tempdir) throws IOException {
        file = new NanoHTTPD.DefaultTempFile(tempdir);
    }

    @Override
    public void delete() throws Exception {
        file.delete();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public OutputStream open() throws Exception {
        return file.open();
    }
}
