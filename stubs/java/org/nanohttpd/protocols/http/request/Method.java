// Stand-in for NanoHTTPD 3.x request.Method (not served): the request methods of nanohttpd 2.3.1, matched by name.
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
