// Stand-in for NanoHTTPD 3.x response.Status (not served): the statuses the code uses, each handing on to nanohttpd 2.3.1's.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

/**
 * Holds 13 statuses, fewer than the 3.x enum, which also has REDIRECT, UNAUTHORIZED and others.
 */
public enum Status implements NanoHTTPD.Response.IStatus {
    OK(NanoHTTPD.Response.Status.OK),
    CREATED(NanoHTTPD.Response.Status.CREATED),
    NO_CONTENT(NanoHTTPD.Response.Status.NO_CONTENT),
    PARTIAL_CONTENT(NanoHTTPD.Response.Status.PARTIAL_CONTENT),
    MULTI_STATUS(NanoHTTPD.Response.Status.MULTI_STATUS),
    BAD_REQUEST(NanoHTTPD.Response.Status.BAD_REQUEST),
    FORBIDDEN(NanoHTTPD.Response.Status.FORBIDDEN),
    NOT_FOUND(NanoHTTPD.Response.Status.NOT_FOUND),
    METHOD_NOT_ALLOWED(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED),
    CONFLICT(NanoHTTPD.Response.Status.CONFLICT),
    PRECONDITION_FAILED(NanoHTTPD.Response.Status.PRECONDITION_FAILED),
    UNSUPPORTED_MEDIA_TYPE(NanoHTTPD.Response.Status.UNSUPPORTED_MEDIA_TYPE),
    INTERNAL_ERROR(NanoHTTPD.Response.Status.INTERNAL_ERROR);

    private final NanoHTTPD.Response.Status status;

    Status(NanoHTTPD.Response.Status status) {
        this.status = status;
    }

    @Override
    public String getDescription() {
        return status.getDescription();
    }

    @Override
    public int getRequestStatus() {
        return status.getRequestStatus();
    }
}
