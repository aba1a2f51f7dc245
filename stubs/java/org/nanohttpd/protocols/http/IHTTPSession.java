// Stand-in for NanoHTTPD 3.x IHTTPSession (not served): the session members the code calls, served by a 2.3.1 session.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {

    Map<String, String> getHeaders();

    InputStream getInputStream();

    Method getMethod();

    Map<String, String> getParms();

    String getUri();

    void parseBody(Map<String, String> files) throws IOException;

    /** On 2.3.1's HTTPSession only (Content-Length, else what was read past the headers). */
    long getBodySize();
}
