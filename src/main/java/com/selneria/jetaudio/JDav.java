/*
 * Serves WebDAV folder listings, deletes and byte reads for the player over one shared OkHttp
 * client. Listings come from a PROPFIND whose 207 Multi-Status XML is parsed into JDavFile
 * entries. openFile runs a depth-0 PROPFIND to learn the size and registers a DavStream under a
 * new handle without fetching any bytes. read lazily opens a GET ranged from the stream's position
 * and keeps that body open across calls. seek only moves the position and closes the body, so the
 * next read opens a new request; closeFile removes the handle and releases its response.
 */
package com.selneria.jetaudio;

import android.net.Uri;
import android.text.TextUtils;

import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WebDAV over HTTP(S): folder listings (PROPFIND), deletes, and files opened for reading behind
 * number handles (ranged GETs). Entry paths are the server's URL paths as sent (%-escaped); times
 * are in seconds. 0 is never a handle.
 */
public class JDav {
    /**
     * Every request in the class goes through execute on this one client, with a 20 s connect
     * timeout and a 30 s read timeout.
     */
    private static final OkHttpClient s_client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Asks for exactly the three properties propfind reads back: resourcetype for the folder test,
     * the length and the modification time.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
            + "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>";
    /**
     * Open files by handle: openFile adds entries, closeFile removes them, and read and seek look
     * them up here.
     */
    private static final Map<Long, DavStream> s_files = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and only grows, so 0 is never handed out and handles are not reused.
     */
    private static final AtomicLong s_nextHandle = new AtomicLong(1);
    /**
     * Overwritten by every execute, so it reflects only the most recent response from any listing,
     * delete or read.
     */
    private static volatile boolean s_authError;

    /**
     * Per-handle state: url and credential let each new ranged GET be rebuilt, size comes from the
     * PROPFIND, and position is the logical read offset. response and in hold the open GET body
     * that starts at position, or null when none is open.
     */
    private static class DavStream {
        HttpUrl url;
        String credential;
        long size;
        long position;
        Response response;
        InputStream in;

        /**
         * Closing the response releases its connection. position is kept, so with in null the next
         * read asks again from the same offset.
         */
        void drop() {
            if (response != null) {
                response.close();
            }
            response = null;
            in = null;
        }
    }

    /**
     * With a null credential no Authorization header is sent, so the request is anonymous.
     */
    private static Request.Builder request(HttpUrl url, String credential) {
        Request.Builder builder = new Request.Builder().url(url);
        return credential == null ? builder : builder.header("Authorization", credential);
    }

    /**
     * A null or empty user gives null, which means anonymous; a null password is sent as "".
     */
    private static String credential(String user, String password) {
        return TextUtils.isEmpty(user) ? null : Credentials.basic(user, password == null ? "" : password);
    }

    /**
     * 401 or 403 sets the flag and any other code clears it. A call that throws before a response
     * arrives leaves the flag as it was.
     */
    private static Response execute(Request request) throws Exception {
        Response response = s_client.newCall(request).execute();
        s_authError = response.code() == 401 || response.code() == 403;
        return response;
    }

    /**
     * Searches all descendants, so the first DAV element of that name anywhere under parent wins;
     * "" when there is none.
     */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("DAV:", name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /** The entries of a PROPFIND answer; with skipSelf the entry of url itself is left out. */
    private static ArrayList<JDavFile> propfind(HttpUrl url, String credential, int depth, boolean skipSelf) throws Exception {
        // Depth 0 asks about the resource alone; depth 1 adds its immediate children.
        Request request = request(url, credential).header("Depth", String.valueOf(depth))
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, MediaType.parse("application/xml; charset=utf-8"))).build();
        ArrayList<JDavFile> files = new ArrayList<>();
        Document doc;
        try (Response response = execute(request)) {
            // Only 207 Multi-Status is accepted; any other code, including 200 or an
            // authentication refusal, gives null.
            if (response.code() != 207) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Parsed inside the try-with-resources so the whole body is read before the response
            // closes.
            doc = factory.newDocumentBuilder().parse(response.body().byteStream());
        }
        // getlastmodified is an HTTP date in GMT. Locale.US keeps the English day and month names
        // parsing whatever the device locale.
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Trailing slashes are stripped from both sides, so "/dav/Music/" and "/dav/Music" compare
        // equal.
        String self = url.encodedPath().replaceAll("/+$", "");
        NodeList responses = doc.getElementsByTagNameNS("DAV:", "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element entry = (Element) responses.item(i);
            // An href may be a path or a full URL, so it is resolved against the request URL. A
            // null result becomes "" and is skipped.
            HttpUrl href = url.resolve(text(entry, "href"));
            String path = href == null ? "" : href.encodedPath().replaceAll("/+$", "");
            // An href of "/" also strips to "" and is skipped.
            if (path.isEmpty() || (skipSelf && path.equals(self))) {
                continue;
            }
            // A resource is a folder when its resourcetype holds a collection element.
            boolean dir = entry.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
            String length = text(entry, "getcontentlength");
            String modified = text(entry, "getlastmodified");
            // The name is the last segment, %-decoded: "/dav/My%20Song.mp3" gives "My Song.mp3". A
            // missing length gives 0, and time is converted from ms to seconds. A malformed length
            // or date throws, which the public callers turn into null.
            files.add(new JDavFile(path, path, Uri.decode(path.substring(path.lastIndexOf('/') + 1)),
                    0, dir, length.isEmpty() ? 0 : Long.parseLong(length),
                    modified.isEmpty() ? 0 : rfc1123.parse(modified).getTime() / 1000));
        }
        return files;
    }

    /** True when the last request was refused for its credentials (HTTP 401 or 403). */
    public static boolean isAuthError() {
        return s_authError;
    }

    /** The entries of a folder, or null on failure. */
    public static JDavFile[] listFiles(String url, String user, String password) {
        // Any exception, including from a URL that cannot be parsed, yields null.
        try {
            // Depth 1 with skipSelf, so the listed folder itself is not among its entries.
            ArrayList<JDavFile> files = propfind(HttpUrl.parse(url), credential(user, password), 1, true);
            return files == null ? null : files.toArray(new JDavFile[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /** The file with an open handle (fileObj), or null when it is missing or a folder. */
    public static JDavFile openFile(String url, String user, String password) {
        try {
            DavStream stream = new DavStream();
            stream.url = HttpUrl.parse(url);
            stream.credential = credential(user, password);
            // Depth 0 with skipSelf false, since the only expected entry is the file itself.
            ArrayList<JDavFile> files = propfind(stream.url, stream.credential, 0, false);
            if (files == null || files.size() != 1 || files.get(0).isDirectory) {
                return null;
            }
            JDavFile file = files.get(0);
            // The size stops read at the end and anchors seek from the end (whence 2).
            stream.size = file.fileSize;
            // No GET is made yet; the first read opens one.
            file.fileObj = s_nextHandle.getAndIncrement();
            s_files.put(file.fileObj, stream);
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean delete(String url, String user, String password) {
        // A DELETE request; true for any 2xx answer.
        try (Response response = execute(request(HttpUrl.parse(url), credential(user, password)).delete().build())) {
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    public static void closeFile(long fileObj) {
        // Removed before dropping, so an unknown or already closed handle is simply ignored.
        DavStream stream = s_files.remove(fileObj);
        if (stream != null) {
            stream.drop();
        }
    }

    /** Bytes read, 0 at the end of the file, -1 on error. */
    public static int read(long fileObj, byte[] buf, int size) {
        DavStream stream = s_files.get(fileObj);
        try {
            // At or past the size, returns 0 without a request; this includes positions that seek
            // placed beyond the end.
            if (stream.position >= stream.size) {
                return 0;
            }
            if (stream.in == null) {
                // Opens from the current offset: with position 4096 the header is "bytes=4096-".
                Request request = request(stream.url, stream.credential).header("Range", "bytes=" + stream.position + "-").build();
                stream.response = execute(request);
                if (!stream.response.isSuccessful()) {
                    stream.drop();
                    return -1;
                }
                stream.in = stream.response.body().byteStream();
                // A server that ignores the range sends the whole file.
                if (stream.response.code() == 200) {
                    // Discards position bytes so the full body lines up with the offset. skip may
                    // return fewer bytes than asked, hence the loop; 0 or less means the body
                    // ended early.
                    for (long skip = stream.position; skip > 0; ) {
                        long n = stream.in.skip(skip);
                        if (n <= 0) {
                            stream.drop();
                            return -1;
                        }
                        skip -= n;
                    }
                }
            }
            // May return fewer than size bytes; the body stays open for the next call.
            int n = stream.in.read(buf, 0, size);
            // The end of the body counts as the end of the file, and position is not moved.
            if (n <= 0) {
                return 0;
            }
            // Advancing position keeps a later reopen or relative seek at the right offset.
            stream.position += n;
            return n;
        } catch (Exception e) {
            // The body is dropped so the next read retries with a fresh request from the same
            // position.
            stream.drop();
            return -1;
        }
    }

    /** whence 0 from the start, 1 from the current position, 2 from the end; the new position. */
    public static long seek(long fileObj, long pos, int whence) {
        DavStream stream = s_files.get(fileObj);
        // Any whence other than 1 or 2 is taken as absolute. Size 1000 with whence 2 and pos -10
        // gives 990.
        long position = whence == 1 ? stream.position + pos : (whence == 2 ? stream.size + pos : pos);
        // Seeking to the current position keeps the open body. No bounds are checked; a position
        // past the size makes read return 0.
        if (position != stream.position) {
            stream.drop();
            stream.position = position;
        }
        return position;
    }

    /** Playback hints (buffering time) need nothing from an HTTP server. */
    public static void doAction(long fileObj, int actionType) {
    }
}
