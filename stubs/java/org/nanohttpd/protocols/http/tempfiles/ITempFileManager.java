// Stand-in for NanoHTTPD 3.x ITempFileManager (not served); handed to nanohttpd 2.3.1 by NanoHTTPD.setTempFileManagerFactory.
package org.nanohttpd.protocols.http.tempfiles;

public interface ITempFileManager {

    void clear();

    ITempFile createTempFile(String filename_hint) throws Exception;
}
