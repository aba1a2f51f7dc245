// Stand-in for NanoHTTPD 3.x NanoHTTPD (not served): the 3.x members the code calls, handed on to a nanohttpd 2.3.1 server.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.protocols.http.tempfiles.ITempFile;
import org.nanohttpd.protocols.http.tempfiles.ITempFileManager;
import org.nanohttpd.util.IFactory;

/**
 * The 2.3.1 server is held, not extended, so that its nested types (Response, Method ...) do not
 * hide the 3.x types of the same names in subclasses.
 */
public abstract class NanoHTTPD {

    private final Server server;

    public NanoHTTPD(int port) {
        this(null, port);
    }

    public NanoHTTPD(String hostname, int port) {
        server = new Server(this, hostname, port);
    }

    /** Answers 404 unless a subclass serves the request. */
    public Response serve(IHTTPSession session) {
        return Response.newFixedLengthResponse(Status.NOT_FOUND, fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT, "Not Found");
    }

    protected static String decodePercent(String str) {
        return Server.decode(str);
    }

    public void setTempFileManagerFactory(final IFactory<ITempFileManager> factory) {
        server.setTempFileManagerFactory(new fi.iki.elonen.NanoHTTPD.TempFileManagerFactory() {
            @Override
            public fi.iki.elonen.NanoHTTPD.TempFileManager create() {
                final ITempFileManager manager = factory.create();
                return new fi.iki.elonen.NanoHTTPD.TempFileManager() {
                    @Override
                    public void clear() {
                        manager.clear();
                    }

                    @Override
                    public fi.iki.elonen.NanoHTTPD.TempFile createTempFile(String filename_hint) throws Exception {
                        final ITempFile file = manager.createTempFile(filename_hint);
                        return new fi.iki.elonen.NanoHTTPD.TempFile() {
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
                        };
                    }
                };
            }
        });
    }

    public void start(int timeout) throws IOException {
        server.start(timeout);
    }

    public boolean isAlive() {
        return server.isAlive();
    }

    public void stop() {
        server.stop();
    }

    private static class Server extends fi.iki.elonen.NanoHTTPD {

        private final NanoHTTPD owner;

        Server(NanoHTTPD owner, String hostname, int port) {
            super(hostname, port);
            this.owner = owner;
        }

        static String decode(String str) {
            return decodePercent(str);
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            return owner.serve(new Session((HTTPSession) session));
        }

        private static class Session implements org.nanohttpd.protocols.http.IHTTPSession {

            private final fi.iki.elonen.NanoHTTPD.HTTPSession session;

            Session(fi.iki.elonen.NanoHTTPD.HTTPSession session) {
                this.session = session;
            }

            @Override
            public Map<String, String> getHeaders() {
                return session.getHeaders();
            }

            @Override
            public InputStream getInputStream() {
                return session.getInputStream();
            }

            @Override
            public org.nanohttpd.protocols.http.request.Method getMethod() {
                return org.nanohttpd.protocols.http.request.Method.valueOf(session.getMethod().name());
            }

            @Override
            public Map<String, String> getParms() {
                return session.getParms();
            }

            @Override
            public String getUri() {
                return session.getUri();
            }

            @Override
            public void parseBody(Map<String, String> files) throws IOException {
                // A 2.3.1 ResponseException comes out wrapped in an IOException, whereas 3.x
                // declares parseBody to throw its own ResponseException as well.
                try {
                    session.parseBody(files);
                } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public long getBodySize() {
                return session.getBodySize();
            }
        }
    }
}
