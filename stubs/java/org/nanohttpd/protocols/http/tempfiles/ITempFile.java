// Stand-in for NanoHTTPD 3.x ITempFile (not served); handed to nanohttpd 2.3.1 by NanoHTTPD.setTempFileManagerFactory.
package org.nanohttpd.protocols.http.tempfiles;

import java.io.OutputStream;

public interface ITempFile {

    void delete() throws Exception;

    String getName();

    OutputStream open() throws Exception;
}
