// Stand-in for NanoHTTPD 3.x response.Response (not served): a nanohttpd 2.3.1 response with the 3.x static factories.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

public class Response extends NanoHTTPD.Response {

    protected Response(org.nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    public static Response newChunkedResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data) {
        return new Response(status, mimeType, data, -1);
    }

    public static Response newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes);
    }

    /** The text is encoded by 2.3.1 (its charset rules), then taken over with its length. */
    public static Response newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, String txt) {
        NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(status, mimeType, txt);
        InputStream data = r.getData();
        // If available() throws, the length stays 0; 3.x instead takes the length from the byte
        // array it encodes itself.
        int length = 0;
        try {
            length = data.available();
        } catch (java.io.IOException e) {
        }
        return new Response(status, r.getMimeType(), data, length);
    }

    public static Response newFixedLengthResponse(String msg) {
        return newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status.OK, NanoHTTPD.MIME_HTML, msg);
    }
}
