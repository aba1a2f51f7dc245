/*
 * Serves a WebDAV file share on top of the WebServer base class. serve picks one handler for each
 * HTTP method, and that handler maps the request URI to a file below rootPath and returns a
 * NanoHTTPD Response. Every handler that touches the disk first passes the request path, and for
 * COPY and MOVE also the destination, through leavesRoot. It refuses any path with a '..' segment.
 * PROPFIND builds its multistatus XML by calling appendFileProps with a bit mask of the requested
 * properties. When a handler catches an exception it returns null, and serve then falls back to
 * the base class's serve.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.selneria.jetaudio.folderBrowser.FileNameComparator;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Uses rootPath, context, getHeader, getMimeType, parseXmlBody and deleteItem, which are not
 * declared in this class and come from the WebServer superclass.
 */
public class DavHandler extends WebServer {

    public static final Object lock = new Object();

    /**
     * Passes all four arguments straight to WebServer and sets up no state of its own.
     */
    public DavHandler(final Context context, String hostname, int port, String rootDir) {
        super(context, hostname, port, rootDir);
    }

    /**
     * Returns true when any segment of relpath is exactly '..', splitting on both forward and back
     * slashes; null returns false. For example '/music/../x' and 'a\..\b' return true. '/a..b/'
     * and '/./x' return false, because only a whole '..' segment counts.
     */
    static boolean leavesRoot(final String relpath) {
        if (relpath == null)
            return false;
        for (String part : relpath.split("[/\\\\]")) {
            if (part.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * Returns the first child of parent that is an element, skipping text, comment and other node
     * types, or null when there is none. LOCK uses it to read the single empty element inside
     * lockscope and locktype, where whitespace text often comes first.
     */
    private static Node firstElementChild(final Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return n;
    }

    // props bits: 1 = resourcetype, 2 = creationdate, 4 = getlastmodified, 8 = getcontentlength
    public final void appendBasicProps(final String bpath, final String relpath, final int props, final StringBuilder sb) {

        // Uri.encode leaves '/' as it is and percent-encodes the rest, so '/My Music/a b.mp3'
        // becomes '/My%20Music/a%20b.mp3'. Unlike appendFileProps, this variant reads nothing from
        // the file system. Its output depends only on relpath and on bits 1 and 8 of props: an
        // empty resourcetype and a content length of 0.
        String href = Uri.encode(relpath, "/");

        sb.append("<D:response>");
        sb.append("<D:href>").append(href).append("</D:href>");
        sb.append("<D:propstat>");
        sb.append("<D:prop>");
        if ((props & 1) != 0)
            sb.append("<D:resourcetype/>");

        if ((props & 8) != 0)
            sb.append("<D:getcontentlength>").append(0).append("</D:getcontentlength>");

        sb.append("</D:prop>");
        sb.append("<D:status>HTTP/1.1 200 OK</D:status>");
        sb.append("</D:propstat>");
        sb.append("</D:response>\n");

    }

    /**
     * Appends one D:response element for the file or directory at bpath, with relpath as its
     * encoded href. It writes each property whose bit is set in props, reading every value from
     * the file at call time. findProperties calls it for the requested item and, at Depth 1, for
     * each visible child.
     */
    public final void appendFileProps(final String bpath, final String relpath, final int props, final StringBuilder sb) {

        String href = Uri.encode(relpath, "/");

        final File f = new File(bpath);

        sb.append("<D:response>");
        sb.append("<D:href>").append(href).append("</D:href>");
        sb.append("<D:propstat>");
        sb.append("<D:prop>");
        if ((props & 1) != 0) {
            // A directory reports a collection resource type. Anything else, including a path that
            // does not exist, gets an empty resourcetype.
            if (f.isDirectory()) {
                sb.append("<D:resourcetype><D:collection/></D:resourcetype>");
            } else {
                sb.append("<D:resourcetype/>");
            }
        }
        if ((props & 2) != 0) {
            sb.append("<D:creationdate>");

            // creationdate is filled from lastModified, since java.io.File exposes no creation
            // time. In UTC, the Z pattern writes the offset as +0000. A new formatter is built for
            // each call because SimpleDateFormat keeps mutable state.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            sb.append(df.format(new Date(f.lastModified())));

            sb.append("</D:creationdate>");
        }

        if ((props & 4) != 0 && f.isFile()) {
            sb.append("<D:getlastmodified>");

            // getlastmodified uses the RFC 1123 HTTP date form, and Locale.US keeps day and month
            // names in English on any device locale. Directories skip this property and the
            // content length, because both conditions require isFile.
            DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            sb.append(df.format(new Date(f.lastModified())));

            sb.append("</D:getlastmodified>");
        }

        if ((props & 8) != 0 && f.isFile()) {
            sb.append("<D:getcontentlength>").append(f.length()).append("</D:getcontentlength>");
        }

        sb.append("</D:prop>");
        sb.append("<D:status>HTTP/1.1 200 OK</D:status>");
        sb.append("</D:propstat>");
        sb.append("</D:response>\n");

    }

    /**
     * Handles COPY. It checks the Depth, Host, Destination and Overwrite headers and maps both
     * paths below rootPath. It then copies recursively through FileDeleter.copyRecursive and asks
     * the media scanner to index each path that copyRecursive reports.
     */
    public final Response copy(IHTTPSession session) {

        Response response;
        try {

            String d = getHeader(session, "depth");
            // Only a missing Depth header or the exact string 'infinity' is accepted.
            // TextUtils.equals is case-sensitive, so 'Infinity' or '0' gets 400.
            if (d != null && TextUtils.equals(d, "infinity") == false) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Unsupported 'Depth' header: %s", d));
            }

            String rpath = TextHelper.toNfc(session.getUri());
            String bpath = FileUtils.joinPath(this.rootPath, rpath);

            // The Destination header carries a full URL. It is percent-decoded here, before the
            // relative part is cut out and checked.
            String to = NanoHTTPD.decodePercent(getHeader(session, "destination"));
            Logger.info("WEB: COPY: " + rpath + " -> " + to);

            String host = getHeader(session, "host");
            // The relative destination is found by cutting the Destination URL at the Host value,
            // so without a Host header no destination path can be derived.
            if (TextUtils.isEmpty(host)) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Malformed 'Destination' header: %s", to));
            }

            // relto is taken from the decoded URL by TextHelper.substringAfter around the Host
            // value and then run through TextHelper.toNfc. An empty result is answered with 400.
            String relto = TextHelper.toNfc(TextHelper.substringAfter(to, host, false, true));
            if (TextUtils.isEmpty(relto)) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Malformed 'Destination' header: %s", relto));
            }

            // Both paths are checked before either is joined with rootPath. A '..' segment in the
            // source or the destination therefore gives 403 before anything on disk is touched.
            if (leavesRoot(rpath) || leavesRoot(relto)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Copying '%s' to '%s' is not allowed", rpath, relto));
            }

            String toPath = FileUtils.joinPath(this.rootPath, relto);

            File fileSrc = new File(bpath);
            File fileDest = new File(toPath);

            File fileDestParent = fileDest.getParentFile();
            // The destination's parent must already exist as a directory. COPY never creates
            // intermediate folders, and a missing parent gives 409.
            if (fileDestParent.exists() == false || fileDestParent.isDirectory() == false)
                return Response.newFixedLengthResponse(Status.CONFLICT, "text/plain",
                    String.format("Invalid destination '%s'", relto));
            // Hidden or dot-named sources and dot-named destinations are refused, so dot entries
            // can be neither read nor created through COPY.
            if (fileSrc.isHidden() || fileSrc.getName().startsWith("."))
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Moving from item name '%s' is not allowed", fileSrc.getName()));
            if (fileDest.getName().startsWith("."))
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Moving to item name '%s' is not allowed", fileDest.getName()));

            String overwriteStr = getHeader(session, "overwrite");
            // Overwrite is on unless the header is exactly 'F'. A missing header or 'T' allows
            // overwriting, and so does a lowercase 'f', because the comparison is case-sensitive.
            boolean overwrite = !(overwriteStr != null && TextUtils.equals(overwriteStr, "F"));

            // Whether the destination existed is recorded before copying, because it later chooses
            // 204 over 201.
            final boolean exists = fileDest.exists();
            if (exists && !overwrite) {
                return Response.newFixedLengthResponse(Status.PRECONDITION_FAILED, "text/plain",
                    String.format("Destination '%s' already exists", relto));
            }

            FileDeleter.TransferResult result = new FileDeleter.TransferResult();
            // copyRecursive fills result with a resultCode and, in scanPaths, the paths to hand to
            // the media scanner.
            FileDeleter.copyRecursive(context, result, fileSrc, fileDest);

            boolean copied = true;
            // Each path gets its own scan request. scanFile returns at once and the listeners
            // raise scannedCount later, so the HTTP reply does not wait for scanning to finish.
            if (result.scanPaths.size() > 0) {
                result.scannedCount = 0;
                MediaScannerConnection.OnScanCompletedListener listener;
                for (String path : result.scanPaths) {
                    final String[] paths = new String[]{path};
                    listener = new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            result.scannedCount++;
                        }
                    };
                    MediaScannerConnection.scanFile(
                        context, paths, null, listener);
                }
            }
            // result codes 0 and 1 mean success
            if (result.resultCode != 0 &&
                result.resultCode != 1)
                copied = false;

            // A successful copy returns an empty body with 201 for a new destination, or 204 when
            // it replaced an existing one. Any other resultCode gives 500.
            if (copied) {
                response = Response.newFixedLengthResponse("");
                response.setStatus(exists ? Status.NO_CONTENT : Status.CREATED);
            } else {
                response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                    String.format("Failed moving '%s' to '%s'", rpath, relto));
            }

        } catch (Exception e) {
            // The exception is logged and turned into null. serve treats null as no response and
            // hands the request to the base class.
            Logger.error("WEB: COPY: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles DELETE. It accepts only a missing or 'infinity' Depth header and rejects '..' paths,
     * then leaves the actual removal and its error replies to deleteItem.
     */
    public final Response delete(IHTTPSession session) {

        Response response;
        try {

            String d = getHeader(session, "depth");
            if (d != null && TextUtils.equals(d, "infinity") == false) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Unsupported 'Depth' header: %s", d));
            }

            String rpath = TextHelper.toNfc(session.getUri());

            if (leavesRoot(rpath)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Deleting '%s' is not allowed", rpath));
            }

            response = deleteItem(rpath);
            // A 200 from deleteItem is turned into 204 No Content with an empty body. Any other
            // status from deleteItem is returned as it is.
            if (response.getStatus() == Status.OK) {
                response = Response.newFixedLengthResponse(Status.NO_CONTENT, "text/plain", "");
            }

        } catch (final Exception e) {
            Logger.error("WEB: DELETE: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles GET and HEAD. It resolves the file under rootPath and opens it, either directly or
     * through the storage access framework. It then streams the whole file with chunked encoding,
     * or, for a single byte range, sends a fixed-length 206 reply with a Content-Range header.
     */
    public final Response downloadFile(final IHTTPSession session) {

        Response response;

        String bpath = null;

        File f;

        // sfrom is the first byte offset, where -1 means no start was given. sto starts as the
        // parsed end offset, but after range parsing it holds the number of bytes to send, where 0
        // means there is no usable range.
        long sfrom = -1;
        long sto = 0;

        try {

            final String rpath = TextHelper.toNfc(session.getUri());
            if (leavesRoot(rpath)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Downloading '%s' is not allowed", rpath));
            }

            bpath = FileUtils.joinPath(this.rootPath, rpath);

            f = new File(bpath);

            if (f.exists() == false) {
                return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain",
                    String.format("'%s' does not exist", rpath));
            }

            // Hidden and dot-named files are refused even when they exist, the same names PROPFIND
            // leaves out of its listings.
            if (f.isHidden() || f.getName().startsWith(".")) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Downloading item name '%s' is not allowed", f.getName()));
            }

            String mimeType;

            if (f.isDirectory()) {
                // A directory answers 200 with an empty body rather than a listing.
                return Response.newFixedLengthResponse("");
            } else {
                mimeType = getMimeType(bpath);
            }

            FileInputStream fis = null;

            try {
                fis = new FileInputStream(f);
            } catch (Exception e) {
                // When the file can't be opened directly and SAF is available, the stream comes
                // from the content resolver for the matching DocumentFile. The result is cast to
                // FileInputStream.
                if (AppSettings.isSafAvailable()) {
                    DocumentFileRef dfref = FileDeleter.openDocumentFile(context, f, false, false);
                    if (dfref != null) {
                        fis = (FileInputStream) context.getContentResolver().
                            openInputStream(dfref.getUri());
                    }
                    Logger.info("WEB: GET: using SAF: " + f.getName());
                }
            }

            // fis is still null when direct opening fails and either SAF is unavailable or the
            // DocumentFile can't be opened. That case is reported as 403 rather than 500.
            if (fis == null) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Downloading item name '%s' is not allowed", f.getName()));
            }

            // totalSize is read before range parsing, because the open-ended and last-bytes forms
            // are resolved against it.
            long totalSize = f.length();

            String range = getHeader(session, "range");
            if (range != null) {

                if (range.startsWith("bytes=")) {

                    // try to parse range: from the beginning or from the end
                    range = range.substring("bytes=".length());

                    // Only a single range is honoured. A list such as 'bytes=0-1,5-6' splits into
                    // two parts, is left unparsed, and the whole file is sent with 200.
                    final String[] bytesRanges = range.split(",");
                    if (bytesRanges.length == 1) {
                        // A split limit of -1 keeps empty parts, so '5-' gives ['5', ''] and '-3'
                        // gives ['', '3'], and both still have length 2.
                        final String[] bytesRange = bytesRanges[0].split("-", -1);
                        if (bytesRange.length == 2) {
                            try {
                                if (!TextUtils.isEmpty(bytesRange[0])) {
                                    sfrom = Long.valueOf(bytesRange[0]);
                                }
                                if (!TextUtils.isEmpty(bytesRange[1])) {
                                    sto = Long.valueOf(bytesRange[1]);
                                }
                            } catch (Exception e) {
                                // A part that is not a number resets sto to 0 but keeps any sfrom
                                // already parsed. For example 'bytes=5-x' is served from offset 5
                                // to the end.
                                sto = 0;
                            }
                            // Worked for a 10-byte file: '2-4' gives sfrom 2 and sto 4-2+1 = 3
                            // bytes. '5-' and the reversed '5-2' both give sto 10. '-3' gives
                            // sfrom max(0, 10-3) = 7 and sto 3. '-0' matches no branch, sto
                            // becomes 0, and the whole file is sent.
                            if (sfrom >= 0 && sto >= sfrom && !TextUtils.isEmpty(bytesRange[1])) {
                                // from-to (ex: 0-1)
                                sto = sto - sfrom + 1;
                            } else if (sfrom >= 0) {
                                // from-end (ex: 0-)
                                sto = totalSize;
                            } else if (sto > 0) {
                                // last bytes (ex: -5)
                                sfrom = Math.max(0, totalSize - sto);
                            } else {
                                // unknown
                                sto = 0;
                            }
                        }
                    }

                }

            }

            // Partial mode needs both a start offset and a positive byte count. Without them the
            // request falls through to the full 200 response.
            if (sfrom >= 0 && sto > 0) {

                // partial transfer mode

                long skipped, toread;

                if (sfrom >= 0) {
                    // from
                    skipped = Math.min(sfrom, totalSize);
                    // Both values are clamped to the file size. With 10 bytes, sfrom 7 and sto 10,
                    // skipped is 7 and toread is min(10, 10-7) = 3.
                    toread = Math.min(sto, totalSize - skipped);
                } else {
                    // to
                    toread = Math.min(sto, totalSize);
                    skipped = f.length() - toread;
                }

                // The stream is moved to the first requested byte before it is handed to the
                // response. The fixed-length response then sends toread bytes from there.
                fis.skip(skipped);

                response = Response.newFixedLengthResponse(Status.PARTIAL_CONTENT,
                    mimeType, fis, toread);

                // Content-Range uses inclusive offsets, so skipped 7 and toread 3 on a 10-byte
                // file give 'bytes 7-9/10'.
                response.addHeader("Content-Range",
                    String.format("bytes %d-%d/%d", skipped, skipped + toread - 1,
                        totalSize));

            } else {
                // Without a usable range the whole stream is sent with chunked transfer encoding,
                // so no Content-Length is worked out here.
                response = Response.newChunkedResponse(Status.OK, mimeType, fis);
            }

        } catch (final Exception e) {
            Logger.error("WEB: GET: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles LOCK. It parses a lockinfo body for the scope, the type and an optional owner href,
     * accepts only an exclusive write lock, and replies with a lockdiscovery document carrying a
     * newly generated opaquelocktoken. The token is not stored anywhere in this class, and none of
     * the handlers here checks it.
     */
    public final Response lockResource(IHTTPSession session) {

        Response response;

        String owner = null;

        try {

            final String rpath = TextHelper.toNfc(session.getUri());
            FileUtils.joinPath(rootPath, rpath);

            String d = getHeader(session, "depth");
            String t = getHeader(session, "timeout");

            String lockScope = null;
            String lockType = null;

            try {

                Logger.info("WEB: LOCK: bodySize: " + session.getBodySize() + ": " + rpath);

                // The body is parsed only when it has a length. A LOCK with no body leaves scope
                // and type null and so ends in 400 below.
                Document xml = (session.getBodySize() > 0) ? parseXmlBody(session, (int) session.getBodySize()) : null;
                if (xml != null) {

                    Element root = xml.getDocumentElement();

                    final String rns = root.getNamespaceURI();
                    final String rname = root.getLocalName();

                    // The root's local name is compared ignoring case. Child lookups reuse the
                    // root's namespace URI, so elements from any other namespace are not found.
                    if (rname.equalsIgnoreCase("lockinfo")) {
                        final NodeList locknodes = root.getElementsByTagNameNS(rns, "lockscope");
                        if (locknodes != null && locknodes.getLength() > 0) {
                            // lockscope and locktype each wrap one empty element whose local name
                            // is the value: <D:exclusive/> gives 'exclusive' and <D:write/> gives
                            // 'write'.
                            Node n = firstElementChild(locknodes.item(0));
                            lockScope = n.getLocalName();
                        } else
                            lockScope = null;

                        final NodeList lockTypes = root.getElementsByTagNameNS(rns, "locktype");
                        if (lockTypes != null && lockTypes.getLength() > 0) {
                            Node n = firstElementChild(lockTypes.item(0));
                            lockType = n.getLocalName();
                        } else
                            lockType = null;

                        final NodeList owners = root.getElementsByTagNameNS(rns, "owner");
                        if (owners != null && owners.getLength() > 0) {
                            Element oe = (Element) owners.item(0);
                            final NodeList hrefs = oe.getElementsByTagNameNS(rns, "href");
                            if (hrefs != null && hrefs.getLength() > 0) {
                                // Only an href inside owner is read. An owner given as plain text
                                // leaves owner null, and it is then left out of the reply.
                                owner = hrefs.item(0).getTextContent();
                            }
                        }

                    }

                } else {
                    Logger.error("WEB: LOCK: xml is null: " + rpath);
                }

            } catch (Exception e) {
                // A parse failure is only logged. The empty-field check below turns it into 400.
                Logger.error("WEB: LOCK exception: " + e + ": " + rpath);
            }

            if (TextUtils.isEmpty(lockScope) || TextUtils.isEmpty(lockType)) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    "Invalid DAV properties");
            }

            // A missing Depth header is echoed back as 'Infinity' in the reply; the value is not
            // interpreted otherwise.
            if (d == null) {
                d = "Infinity";
            }

            // only exclusive write lock is supported
            if (lockScope.equalsIgnoreCase("exclusive") == false ||
                lockType.equalsIgnoreCase("write") == false) {
                // The checks ignore case, so 'Exclusive' or 'WRITE' pass, while a shared lock or
                // any other lock type gets 403.
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    "Locking request is not allowed");
            }

            // A random UUID under the opaquelocktoken scheme makes each token different. UNLOCK
            // later accepts any non-empty token.
            String token = "opaquelocktoken:" + UUID.randomUUID().toString();

            StringBuffer sb = new StringBuffer();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            sb.append("<D:prop xmlns:D=\"DAV:\">\n");
            sb.append("<D:lockdiscovery>\n");
            sb.append("<D:activelock>\n");
            // lockType and lockScope are placed into element names without escaping; by this point
            // they can only be 'write' and 'exclusive' in some letter case. Depth, owner and
            // timeout come from the client and are HTML-encoded.
            sb.append(String.format("<D:locktype><D:%s/></D:locktype>\n", lockType));
            sb.append(String.format("<D:lockscope><D:%s/></D:lockscope>\n", lockScope));
            sb.append(String.format("<D:depth>%s</D:depth>\n", TextUtils.htmlEncode(d)));

            if (owner != null) {
                sb.append(String.format("<D:owner><D:href>%s</D:href></D:owner>\n", TextUtils.htmlEncode(owner)));
            }

            if (t != null) {
                sb.append(String.format("<D:timeout>%s</D:timeout>\n", TextUtils.htmlEncode(t)));
            }

            final String host = getHeader(session, "host");
            final String hrefEnc = Uri.encode(rpath, "/");
            final String lockroot = "http://" + FileUtils.joinPath(host, hrefEnc);

            sb.append(String.format("<D:locktoken><D:href>%s</D:href></D:locktoken>\n", token));
            sb.append(String.format("<D:lockroot><D:href>%s</D:href></D:lockroot>\n", TextUtils.htmlEncode(lockroot)));

            sb.append("</D:activelock>\n");
            sb.append("</D:lockdiscovery>\n");
            sb.append("</D:prop>");

            response = Response.newFixedLengthResponse(Status.OK, "application/xml", sb.toString());
            // charset is sent as a separate header rather than as a parameter of the Content-Type.
            response.addHeader("charset", "utf-8");

        } catch (Exception e) {
            Logger.error("WEB: LOCK: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles MKCOL. It refuses a request body, '..' paths, a missing parent and dot-named
     * directories, then creates the directory with mkdirs.
     */
    public final Response makeCollection(IHTTPSession session) {

        Response response;

        try {

            // request body must be empty, otherwise return 415
            Map<String, String> map = new HashMap<String, String>();
            // parseBody fills map from the request. Any entry at all, such as the stored temp file
            // of a body, counts as a body and gives 415.
            session.parseBody(map);
            if (!map.isEmpty())
                return Response.newFixedLengthResponse(Status.UNSUPPORTED_MEDIA_TYPE,
                    "text/plain", "Unexpected request body for MKCOL method");

            String rpath = TextHelper.toNfc(session.getUri());
            if (leavesRoot(rpath)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Creating directory '%s' is not allowed", rpath));
            }

            final String bpath = FileUtils.joinPath(rootPath, rpath);

            File fdir = new File(bpath);

            File fparent = fdir.getParentFile();
            // Only the immediate parent is checked, and mkdirs is never reached without it, so one
            // MKCOL creates at most one directory level.
            if (fparent.exists() == false)
                return Response.newFixedLengthResponse(Status.CONFLICT, "text/plain",
                    String.format("Missing intermediate collection(s) for '%s'", rpath));

            if (fdir.getName().startsWith("."))
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Creating directory name '%s' is not allowed", fdir.getName()));

            // mkdirs returns false when the path already exists, so MKCOL on an existing directory
            // or file answers 500 here.
            if (fdir.mkdirs()) {
                response = Response.newFixedLengthResponse(Status.CREATED, "text/plain", "");
            } else {
                response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                    String.format("Failed creating directory '%s'", rpath));
            }

        } catch (Exception e) {
            Logger.error("WEB: MKCOL: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles MOVE with the same header and path checks as COPY. An empty directory within the
     * same parent is renamed in place; any other directory is copied recursively and the source is
     * then deleted. A file is copied with FileDeleter.copyFile and then deleted. Each successful
     * path answers 201, or 204 when the destination already existed.
     */
    public final Response move(IHTTPSession session) {

        Response response;

        try {

            String rpath = TextHelper.toNfc(session.getUri());
            String bpath = FileUtils.joinPath(rootPath, rpath);

            // Unlike COPY, this decodes the Destination header with Uri.decode rather than
            // NanoHTTPD.decodePercent.
            String to = Uri.decode(getHeader(session, "destination"));
            Logger.info("WEB: MOVE: " + rpath + " -> " + to);

            String host = getHeader(session, "host");
            if (TextUtils.isEmpty(host)) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Malformed 'Destination' header: %s", to));
            }

            String relto = TextHelper.toNfc(TextHelper.substringAfter(to, host, false, true));
            if (TextUtils.isEmpty(relto)) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Malformed 'Destination' header: %s", relto));
            }

            if (leavesRoot(rpath) || leavesRoot(relto)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Moving '%s' to '%s' is not allowed", rpath, relto));
            }

            String toPath = FileUtils.joinPath(this.rootPath, relto);

            File fileSrc = new File(bpath);
            File fileDest = new File(toPath);

            File fileDestParent = fileDest.getParentFile();
            if (fileDestParent.exists() == false || fileDestParent.isDirectory() == false)
                return Response.newFixedLengthResponse(Status.CONFLICT, "text/plain",
                    String.format("Invalid destination '%s'", relto));
            if (fileSrc.isHidden() || fileSrc.getName().startsWith("."))
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Moving from item name '%s' is not allowed", fileSrc.getName()));
            if (fileDest.getName().startsWith("."))
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Moving to item name '%s' is not allowed", fileDest.getName()));

            String overwriteStr = getHeader(session, "overwrite");
            boolean overwrite = !(overwriteStr != null && TextUtils.equals(overwriteStr, "F"));

            final boolean exists = fileDest.exists();
            if (exists && !overwrite) {
                return Response.newFixedLengthResponse(Status.PRECONDITION_FAILED, "text/plain",
                    String.format("Destination '%s' already exists", relto));
            }

            FileDeleter.TransferResult result;

            if (fileSrc.isDirectory()) {

                boolean renamed = false;

                String fileSrcParent = fileSrc.getParentFile().getAbsolutePath();

                // A rename in place is tried only when source and destination share a parent and
                // the source is empty, or when listFiles returns null for it. A failed rename
                // there answers 500 at once.
                if (TextUtils.equals(fileSrcParent, fileDestParent.getAbsolutePath())) {

                    // rename in place only when the directory is empty
                    File[] files = fileSrc.listFiles();
                    if (files == null || files.length == 0) {
                        renamed = fileSrc.renameTo(fileDest);
                        if (!renamed) {
                            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                                String.format("Failed renaming to '%s'", fileDest.getName()));
                        }
                    }

                }

                // From here on, renamed means the transfer is done. A directory that was not
                // renamed, including a non-empty one in the same parent, goes through
                // copyRecursive, and a resultCode of 0 or 1 marks it as done.
                if (!renamed) {

                    result = new FileDeleter.TransferResult();
                    FileDeleter.copyRecursive(context, result, fileSrc, fileDest);

                    if (result.scanPaths.size() > 0) {
                        result.scannedCount = 0;
                        MediaScannerConnection.OnScanCompletedListener listener;
                        for (String path : result.scanPaths) {
                            final String[] paths = new String[]{path};
                            listener = new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    result.scannedCount++;
                                }
                            };
                            MediaScannerConnection.scanFile(
                                context, paths, null, listener);
                        }
                    }
                    // result codes 0 and 1 mean success
                    if (result.resultCode == 0 ||
                        result.resultCode == 1)
                        renamed = true;

                }

                if (renamed) {

                    // The source is removed through deleteItem only after the rename or copy has
                    // succeeded; the response from deleteItem is not inspected here.
                    deleteItem(rpath);

                    response = Response.newFixedLengthResponse("");
                    response.setStatus(exists ? Status.NO_CONTENT : Status.CREATED);

                } else {
                    response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                        String.format("Failed moving '%s' to '%s'", rpath, relto));
                }

            } else {

                // A single file is always copied and then deleted, never renamed, even within one
                // directory. copyFile returns whether the copy succeeded.
                if (FileDeleter.copyFile(context,
                        fileSrc, fileDest)) {

                    deleteItem(rpath);

                    // Only the new path is handed to the media scanner, with a listener that does
                    // nothing.
                    MediaScannerConnection.scanFile(context,
                        new String[]{fileDest.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                    response = Response.newFixedLengthResponse("");
                    response.setStatus(exists ? Status.NO_CONTENT : Status.CREATED);

                } else {
                    response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                        String.format("Failed renaming to '%s'", fileDest.getName()));
                }

            }

        } catch (Exception e) {
            Logger.error("WEB: MOVE: " + e);
            return null;
        }

        return response;

    }

    /**
     * Answers OPTIONS with a 200 reply whose DAV header is '1, 2', which declares WebDAV class 1
     * and class 2 (locking) support. No Allow header is set here.
     */
    public final Response options(IHTTPSession session) {

        final Response response = Response.newFixedLengthResponse(null);
        response.addHeader("DAV", "1, 2");

        return response;

    }

    /**
     * Handles PROPFIND. It accepts Depth 0 or 1 only and works out from the optional body which of
     * four properties to report. It returns a 207 multistatus with one response for the target
     * and, at Depth 1, one response per visible child.
     */
    public final Response findProperties(IHTTPSession session) {

        // only Depth 0 and 1 are supported

        Response response;

        try {

            session.getParms();

            String rpath = TextHelper.toNfc(session.getUri());
            if (leavesRoot(rpath)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Retrieving properties for '%s' is not allowed", rpath));
            }

            String bpath = FileUtils.joinPath(this.rootPath, rpath);

            String depth = getHeader(session, "depth");
            int isInfinity;
            try {
                // Depth must parse as an integer. A missing header or 'infinity' makes
                // Integer.valueOf throw, which answers 400. isInfinity holds the parsed depth
                // itself, not a flag.
                isInfinity = Integer.valueOf(depth);
            } catch (Exception e) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Unsupported 'Depth' header: %s", depth));
            }
            if (isInfinity != 0 && isInfinity != 1) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    String.format("Unsupported 'Depth' header: %s", depth));
            }

            // all properties unless the request body selects some
            int props = 1 | 2 | 4 | 8;

            // Exceptions while reading the body are swallowed. props is only reassigned at the end
            // of a successful parse, so a malformed body reports all four properties.
            try {

                // With no body, all four properties are reported. With a body, allprop wins;
                // otherwise a prop element is required and each recognised child sets its bit. For
                // example, getcontentlength plus resourcetype gives 8 | 1 = 9. A prop that names
                // none of the four gives 0, and every response then has an empty prop.
                Document xml = (session.getBodySize() > 0) ? parseXmlBody(session, (int) session.getBodySize()) : null;
                if (xml != null) {

                    Element root = xml.getDocumentElement();
                    String rns = root.getNamespaceURI();

                    NodeList nodes = root.getElementsByTagNameNS(rns, "allprop");
                    boolean isAllProp = (nodes != null && nodes.getLength() > 0);

                    nodes = root.getElementsByTagNameNS(rns, "prop");
                    Element prop = (nodes != null && nodes.getLength() > 0) ? (Element) nodes.item(
                        0) : null;

                    if (isAllProp) {
                        props = 1 | 2 | 4 | 8;
                    } else {

                        if (prop == null) {
                            return Response.newFixedLengthResponse(Status.BAD_REQUEST,
                                "text/plain", "Invalid DAV properties");
                        }

                        int selected = 0;

                        nodes = prop.getElementsByTagNameNS(rns, "resourcetype");
                        selected |= (nodes != null && nodes.getLength() > 0) ? 1 : 0;

                        nodes = prop.getElementsByTagNameNS(rns, "creationdate");
                        selected |= (nodes != null && nodes.getLength() > 0) ? 2 : 0;

                        nodes = prop.getElementsByTagNameNS(rns, "getlastmodified");
                        selected |= (nodes != null && nodes.getLength() > 0) ? 4 : 0;

                        nodes = prop.getElementsByTagNameNS(rns, "getcontentlength");
                        selected |= (nodes != null && nodes.getLength() > 0) ? 8 : 0;

                        props = selected;

                    }

                }

            } catch (Exception e) {

            }

            File f = new File(bpath);

            if (!f.exists()) {
                return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain",
                    String.format("'%s' does not exist", rpath));
            }

            if (f.isHidden() || f.getName().startsWith(".")) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Retrieving properties for item name '%s' is not allowed",
                        f.getName()));
            }

            final StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            sb.append("<D:multistatus xmlns:D=\"DAV:\">\n");

            // relpath gets a leading '/', so each href in the multistatus is rooted at the server
            // root.
            String relpath = FileUtils.joinPath("/", rpath);
            if (f.exists()) {

                appendFileProps(bpath, relpath, props, sb);

                // At Depth 1 on a plain file, dirs stays null and only the file's own response is
                // written.
                if (isInfinity == 1) {
                    File[] dirs = null;
                    if (f.isDirectory()) {

                        // Children are sorted with FileNameComparator before output. When
                        // listFiles returns null, the reply is 500 rather than a partial listing.
                        dirs = f.listFiles();
                        if (dirs != null) {
                            Arrays.sort(dirs, new FileNameComparator());
                        } else {
                            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR,
                                "text/plain", String.format("Failed listing directory '%s'", relpath));
                        }

                    }
                    // directories first
                    if (dirs != null && dirs.length > 0) {
                        // Two passes over the same sorted array put directories before files, each
                        // group keeping the comparator's order. Hidden and dot-named children are
                        // skipped in both passes. Each child's href is the parent's relpath joined
                        // with the raw name, which appendFileProps then encodes.
                        int nDirs = dirs.length;
                        for (int i = 0; i < nDirs; i++) {
                            File cf = dirs[i];
                            if (cf.isDirectory() && !cf.isHidden()) {
                                String cname = cf.getName();
                                if (cname.startsWith("."))
                                    continue;
                                String pathstr = FileUtils.joinPath(bpath, cname);
                                String relpathstr = FileUtils.joinPath(relpath, cname);
                                appendFileProps(pathstr, relpathstr, props, sb);
                            }
                        }
                        // then files
                        nDirs = dirs.length;
                        for (int i = 0; i < nDirs; i++) {
                            File cf = dirs[i];
                            if (!cf.isDirectory() && !cf.isHidden()) {
                                String cname = cf.getName();
                                if (cname.startsWith("."))
                                    continue;
                                String pathstr = FileUtils.joinPath(bpath, cname);
                                String relpathstr = FileUtils.joinPath(relpath, cname);
                                appendFileProps(pathstr, relpathstr, props, sb);
                            }
                        }
                    }
                }

            } else {
                appendBasicProps(bpath, relpath, props, sb);
            }

            sb.append("</D:multistatus>");

            // 207 Multi-Status carries the built document, with the D prefix bound to the DAV:
            // namespace on the root element.
            response = Response.newFixedLengthResponse(Status.MULTI_STATUS, "application/xml",
                sb.toString());
            response.addHeader("charset", "utf-8");

        } catch (Exception e) {
            Logger.error("WEB: PROPFIND: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles PROPPATCH and acts on one property only. A Win32LastModifiedTime value under
     * propertyupdate, set, prop is parsed as an HTTP date and written as the file's modification
     * time. Whatever the body holds, the reply is a 207 with a single 200 propstat for the path.
     */
    public final Response patchProperties(IHTTPSession session) {

        Response response;

        try {

            final String rpath = TextHelper.toNfc(session.getUri());
            if (leavesRoot(rpath)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Changing properties for '%s' is not allowed", rpath));
            }

            final String bpath = FileUtils.joinPath(this.rootPath, rpath);

            Date modifyTime = null;

            try {

                // read the Win32LastModifiedTime property
                if (session.getBodySize() > 0) {
                    Document xml = parseXmlBody(session, (int) session.getBodySize());
                    if (xml != null) {

                        Element root = xml.getDocumentElement();
                        final String rns = root.getNamespaceURI();
                        final String rname = root.getLocalName();

                        // The body is walked strictly in this order: the propertyupdate root, then
                        // its first set, then that set's first prop, then the prop's element
                        // children. remove sections and any later set are not read.
                        if (rname.compareToIgnoreCase("propertyupdate") == 0) {
                            NodeList nodes = root.getElementsByTagNameNS(rns, "set");
                            if (nodes != null && nodes.getLength() > 0) {
                                Element settings = (Element) nodes.item(0);
                                if (settings != null) {
                                    nodes = settings.getElementsByTagNameNS(rns, "prop");
                                    if (nodes != null && nodes.getLength() > 0) {
                                        Element props = (Element) nodes.item(0);
                                        if (props != null) {
                                            NodeList prpNodes = props.getChildNodes();
                                            if (prpNodes != null) {
                                                for (int i = 0; i < prpNodes.getLength(); i++) {
                                                    if (prpNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                                                        continue;
                                                    Element v = (Element) prpNodes.item(i);
                                                    // The property is matched by local name, ignoring
                                                    // case. The loop stops at the first match even when
                                                    // that element has no value.
                                                    if (v.getLocalName().compareToIgnoreCase(
                                                        "Win32LastModifiedTime") == 0) {
                                                        NodeList valueNodes = v.getChildNodes();
                                                        if (valueNodes != null &&
                                                            valueNodes.getLength() > 0) {
                                                            // Only the first child node's value is parsed, so
                                                            // the date must be plain text directly inside the
                                                            // element. It must use the same English RFC 1123
                                                            // pattern that appendFileProps writes for
                                                            // getlastmodified.
                                                            String fieldValue =
                                                                valueNodes.item(0).getNodeValue();
                                                            DateFormat df = new SimpleDateFormat(
                                                                "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                                                            df.setTimeZone(
                                                                TimeZone.getTimeZone("UTC"));
                                                            modifyTime = df.parse(fieldValue);
                                                        }
                                                        break;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                }

            } catch (Exception ex) {
                // On a parse failure, modifyTime stays null and the file is left unchanged, but
                // the reply below is still the same 207.
                Logger.error("WEB: PROPPATCH: " + ex.toString());
            }

            if (modifyTime != null) {
                try {
                    File f = new File(bpath);
                    if (f.exists()) {
                        // The time is set only when the file exists, and the boolean returned by
                        // setLastModified is not checked.
                        f.setLastModified(modifyTime.getTime());
                        Logger.info(String.format("WEB: PROPPATCH: %s last modified time set to -> %s",
                            rpath, modifyTime.toString()));
                    }
                } catch (Exception ex) {
                }
            }

            final StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            sb.append("<D:multistatus xmlns:D=\"DAV:\">\n");

            // href is given a leading slash when missing, then encoded like the PROPFIND hrefs,
            // with '/' kept as it is.
            final String href = !rpath.startsWith("/") ? FileUtils.joinPath("/", rpath) : rpath;
            final String hrefEnc = Uri.encode(href, "/");

            sb.append("<D:response>");
            sb.append("<D:href>").append(hrefEnc).append(
                "</D:href>");
            // The propstat holds only a status and no prop element, so no individual property is
            // echoed back.
            sb.append("<D:propstat>");

            sb.append("<D:status>HTTP/1.1 200 OK</D:status>");
            sb.append("</D:propstat>");
            sb.append("</D:response>\n");

            sb.append("</D:multistatus>");

            response = Response.newFixedLengthResponse(Status.MULTI_STATUS, "application/xml",
                sb.toString());
            response.addHeader("charset", "utf-8");

        } catch (Exception e) {
            Logger.error("WEB: PROPPATCH: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles PUT. It copies the temp file that parseBody wrote onto the target under rootPath
     * with FileDeleter.copyFile, then deletes the temp file. It answers 201 for a new file and 204
     * when it replaced one.
     */
    public final Response uploadFile(IHTTPSession session) {

        Response response;

        try {

            Map<String, String> map = new HashMap<String, String>();
            // The body is parsed before any check, so even an upload that is later refused has
            // been received and stored first.
            session.parseBody(map);
            // the uploaded body is stored in a temp file under the "content" key

            String ranges = getHeader(session, "range");
            // Any non-empty Range header on PUT answers 400, so partial uploads have to be sent
            // whole.
            if (!TextUtils.isEmpty(ranges)) {
                // Range upload is currently not supported..
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    "Range uploads not supported");
            }

            String rpath = TextHelper.toNfc(session.getUri());
            if (leavesRoot(rpath)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Uploading to '%s' is not allowed", rpath));
            }

            String bpath = FileUtils.joinPath(rootPath, rpath);

            File f = new File(bpath);

            File fp = f.getParentFile();
            // is the parent directory missing? return 409 Conflict
            if (fp.exists() == false || !fp.isDirectory()) {
                // The target's parent must exist and be a directory, because PUT does not create
                // folders; otherwise the reply is 409.
                return Response.newFixedLengthResponse(Status.CONFLICT, "text/plain",
                    String.format("Missing intermediate collection(s) for '%s'",
                        rpath));
            }

            final boolean exists = f.exists();
            if (exists && f.isDirectory()) {
                return Response.newFixedLengthResponse(Status.METHOD_NOT_ALLOWED, "text/plain",
                    String.format("PUT not allowed on existing collection '%s'",
                        rpath));
            }

            if (f.getName().startsWith(".")) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    String.format("Uploading to '%s' is not allowed", f.getName()));
            }

            // An empty map returns null, which serve handles by passing the request to the base
            // class.
            if (map.isEmpty()) {
                return null;
            }

            String temp = map.get("content");
            // A missing or empty 'content' entry means no temp file path is available, and the
            // reply is 400.
            if (TextUtils.isEmpty(temp)) {
                Logger.error("WEB: PUT: No content for PUT request");
                response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    "No content for PUT request");
                return response;
            }

            File ftemp = new File(temp);

            if (FileDeleter.copyFile(context, ftemp, f)) {
                // let the media scanner pick up the new file
                if (ftemp.length() > 0) {
                    // Scanning is requested only when the temp file held data, so an empty PUT is
                    // not handed to the media scanner. The listener does nothing.
                    MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    };
                    MediaScannerConnection.scanFile(context, new String[]{bpath}, null, listener);
                }
                response = Response.newFixedLengthResponse("");
                // exists was recorded before copying, so it still tells a replacement (204) apart
                // from a new file (201).
                response.setStatus(exists ? Status.NO_CONTENT : Status.CREATED);
            } else {
                response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                    String.format("Failed copying uploaded file to '%s'",
                        rpath));
            }

            // delete tmp file
            try {
                // The temp file is deleted after both a successful and a failed copy. A failure
                // here is only logged.
                ftemp.delete();
            } catch (Exception e) {
                Logger.error("WEB: PUT: delete temp exception: " + e);
            }

        } catch (final Exception e) {
            Logger.error("WEB: PUT: " + e);
            return null;
        }

        return response;

    }

    /**
     * Handles UNLOCK. It requires a non-empty Lock-Token header under either spelling, then
     * answers 204 for any token, since LOCK keeps no record to check it against.
     */
    public final Response unlockResource(IHTTPSession session) {

        Response response;

        try {

            final String rpath = TextHelper.toNfc(session.getUri());
            FileUtils.joinPath(rootPath, rpath);

            String lockTok = getHeader(session, "lock-token");
            if (lockTok == null) {
                lockTok = getHeader(session, "lock-Token");
            }
            if (TextUtils.isEmpty(lockTok)) {
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                    "Missing 'Lock-Token' header");
            }

            response = Response.newFixedLengthResponse(Status.NO_CONTENT, "text/plain", "");

        } catch (Exception e) {
            Logger.error("WEB: UNLOCK: " + e);
            return null;
        }

        return response;

    }

    /**
     * Picks the handler by HTTP method, with HEAD sharing the GET handler. Any exception a handler
     * throws is discarded. A null result is logged and passed to WebServer.serve, whether it comes
     * from a method not listed, from a handler's own catch block, or from an empty PUT body map.
     */
    @Override
    public Response serve(IHTTPSession session) {

        Response response = null;

        Method method = session.getMethod();
        session.getUri();

        try {
            switch (method) {

                case HEAD:
                case GET:
                    response = downloadFile(session);
                    break;

                case PUT:
                    response = uploadFile(session);
                    break;

                case MKCOL:
                    response = makeCollection(session);
                    break;

                case DELETE:
                    response = delete(session);
                    break;

                case COPY:
                    response = copy(session);
                    break;

                case MOVE:
                    response = move(session);
                    break;

                case OPTIONS:
                    response = this.options(session);
                    break;

                case PROPFIND:
                    response = findProperties(session);
                    break;

                case PROPPATCH:
                    response = patchProperties(session);
                    break;

                case LOCK:
                    response = lockResource(session);
                    break;

                case UNLOCK:
                    response = unlockResource(session);
                    break;

                // Methods not listed above leave response null, so they go to the base class.
                default:
                    break;

            }
        } catch (Exception e) {
        }

        // Every non-null response is logged with its method, URI and status before being returned.
        if (response != null) {
            Logger.info("WEB: " + method + ", " + session.getUri() + ": " + response.getStatus());
            return response;
        }
        Logger.error("WEB: no response: " + method + ", " + session.getUri());

        return super.serve(session);

    }

}
