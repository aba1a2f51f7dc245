/*
 * Serves HTTP through NanoHTTPD for one root folder, deleting files and folders while keeping the
 * Android media store and the player's queue in step. It also offers helpers for headers, MIME
 * types and XML request bodies. deleteItem resolves a name under rootPath and refuses anything
 * outside the root or hidden. It then gathers the media items involved, stops playback if the
 * current item is among them, and deletes database-known files in ID batches before deleting the
 * rest by path. Last, it updates the queue and checks the item itself. Uploaded temp files go to a
 * NanoHTTPD folder in the external cache through inner manager classes that the constructor
 * installs.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.selneria.jetaudio.MediaActions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.protocols.http.tempfiles.DefaultTempFile;
import org.nanohttpd.protocols.http.tempfiles.ITempFile;
import org.nanohttpd.protocols.http.tempfiles.ITempFileManager;
import org.nanohttpd.util.IFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WebServer extends NanoHTTPD {

    public Context context;
    /**
     * Normalized once here; every delete joins its name onto this path and is checked against its
     * canonical form.
     */
    public String rootPath;

    public WebServer(Context context, String hostname, int port, String rootPath) {
        super(hostname, port);

        this.context = context;
        this.rootPath = FileUtils.normalizePath(rootPath);

        // Runs after context is assigned, since each TempFileManager reads the outer context for
        // its cache directory.
        setupTempFileManager(context);
    }

    /**
     * Returns 200 with an empty JSON object when the item is gone or never existed, 403 for names
     * outside the root or hidden, and 500 when the final removal fails. It returns null in the
     * remaining early exits or when an exception reaches the outer catch.
     */
    public Response deleteItem(String name) {
        Response response;

        try {
            String fullName = FileUtils.joinPath(rootPath, name);

            File file = new File(fullName);

            // Checked before existence, so a name such as ../x is refused whether or not it
            // exists; a canonical-path failure throws into the outer catch and yields null.
            if(!isInsideRoot(file)) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                        String.format("Deleting item name '%s' is not allowed", file.getName()));
            }

            // An absent item counts as already deleted, so repeating a request still succeeds.
            if(!file.exists())  {
                return Response.newFixedLengthResponse(Status.OK, "application/json", "{}");
            } else if(file.isHidden() || file.getName().startsWith(".")) {
                response =
                        Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                                String.format("Deleting item name '%s' is not allowed", file.getName()));

                return response;
            }

            boolean isDir = file.isDirectory();

            // A folder contributes the songs MediaActions finds in it. A single file becomes a
            // one-element list holding whatever media ID is found for its path, plus the path
            // itself.
            ArrayList<MediaItem> delItems =
                    isDir ?
                            MediaActions.getSongsInFolder(context, file, false, -1, 0) :
                            new ArrayList<MediaItem>() {{
                                add(new MediaItem(MediaActions.findMediaIdByPath(context, fullName), fullName, null));
                            }};

            //  abort action
            if(ListUtils.isEmpty(delItems)) {
                // With nothing gathered, a folder is removed directly and answered by that result;
                // a plain file gives null.
                return isDir ?
                        FileDeleter.deleteDirectory(context, file) ?
                                Response.newFixedLengthResponse(Status.OK, "application/json", "{}") :
                                Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", String.format("Failed deleting '%s'", name))

                        :
                        null;
            }

            // Column order matters: the cursor loop reads index 0 as the ID and index 1 as the
            // file path.
            final String[] MEDIA_COLS = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID };

            ArrayList<MediaItem> deletedItems = new ArrayList<>();
            ContentResolver resolver = context.getContentResolver();

            // Recorded before any stop, so the queue update at the end knows whether playback was
            // running.
            boolean wasPlaying = false;

            //  check for delete file is playing before we delete it
            try {
                // Failures while querying or stopping the player are swallowed, so deletion goes
                // ahead regardless.
                if(MediaActions.service != null) {
                    MediaItem itemPlaying = MediaActions.service.getCurrentItem();

                    //  is currently playing item match with filelist?
                    boolean isDeletingPlayingItem = false;

                    for (MediaItem mi : delItems) {
                        if (mi.isSameItem(itemPlaying)) {
                            isDeletingPlayingItem = true;
                            break;
                        }
                    }

                    wasPlaying = MediaActions.service.isPlaying();

                    //  stop if so
                    if(isDeletingPlayingItem) {
                        try {
                            MediaActions.service.stop(false, true);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }



            if(delItems.size() > 0) {
                // Ids are queried in batches of 100 items.
                final int TRUNC_SIZE = 100;

                //  the list goes into the select query in batches of TRUNC_SIZE items
                for (int start = 0; start < delItems.size(); start += TRUNC_SIZE) {
                // This is the exclusive end of the batch; for example, 250 items give batches 0 to
                // 100, 100 to 200 and 200 to 250.
                int queryCount = Math.min(delItems.size(), start + TRUNC_SIZE);


                //  build select query
                final StringBuilder where = new StringBuilder();
                // Counts the IDs added to this batch; items without a media ID are left for the
                // by-path pass below.
                int validDbItems = 0;

                where.append(MediaStore.Audio.Media._ID).append(" IN (");

                // Each ID gets a trailing comma that the closing NULL) absorbs: IDs 5 and 9 give
                // _id IN (5,9,NULL), and the NULL matches no row.
                for (int i=start; i<queryCount; i++) {
                    MediaItem mi = delItems.get(i);

                    if(mi.hasMediaId()) {
                        where.append(mi.getId()).append(",");
                        ++validDbItems;
                    }
                }

                where.append("NULL)");


                // Skips the query when the batch has no media IDs, which would leave only _id IN
                // (NULL).
                if(validDbItems > 0) {
                    Cursor c = MediaActions.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MEDIA_COLS, where.toString(), null, null);

                    // A null cursor skips the batch; a non-null one is closed after its rows are
                    // processed.
                    if (c != null) {
                        if (c.getCount() > 0 && c.moveToFirst()) {
                            long id;
                            String path;
                            File itemFile;
                            Uri uri;

                            // Both the normal path and the catch call moveToNext, so a row that
                            // throws cannot stall the loop.
                            while (!c.isAfterLast()) {
                                id = c.getLong(0);
                                path = c.getString(1);
                                itemFile = new File(path);

                                Logger.info("Delete: " + path);

                                try {

                                    boolean f;

                                    if(!FileDeleter.deleteFile(context, itemFile)) {
                                        f = false;

                                        Logger.error("WEB: deleteItem DB: failed: " + itemFile.getName());
                                    } else {
                                        f = true;

                                        Logger.info("WEB: deleteItem DB: OK: " + itemFile.getName());
                                    }

                                    if(f) {
                                        deletedItems.add(new MediaItem(id));

                                        //  clear media store index
                                        uri = MediaActions.getSongUri(id);

                                        // The media store row is removed only after its file was
                                        // deleted, so a failed file keeps its index entry.
                                        resolver.delete(uri, null, null);
                                    }

                                    c.moveToNext();
                                } catch (Exception e) {
                                    c.moveToNext();

                                    Logger.error("WEB: deleteItem DB: exception: " + e + ", " + itemFile.getName());
                                }
                            }
                        }

                        c.close();
                    }
                }
                }


                //  items that are not in the media DB are deleted as plain files
                for (MediaItem mi : delItems) {
                    // Second pass: items with no media ID never entered a query, so they are
                    // deleted by path here.
                    if(!mi.hasMediaId()) {
                        String path = mi.getPath(); //  path is filename for non-db items

                        File itemFile = new File(path);

                        Logger.info("Web: Delete: " + path + ", exist: " + itemFile.exists() + ", canRead: " + itemFile.canRead());

                        try {
                            if(!FileDeleter.deleteFile(context, itemFile)) {
                                Logger.error("WEB: deleteItem FILE: failed: " + itemFile.getName());

                                // A failed delete skips the item, so it is neither recorded nor
                                // removed from the queue.
                                continue;
                            }

                            Logger.info("WEB: deleteItem FILE: OK: " + itemFile.getName());

                            deletedItems.add(new MediaItem(path, null));
                        } catch (Exception e) {
                            Logger.error("WEB: deleteItem FILE: exception: " + e + ", " + itemFile.getName());
                        }
                    }
                }



                //  remove from play queue
                Logger.info("Delete: END: " + deletedItems.size());

                // The queue update runs in its own try. Any failure here, including an absent
                // player service, is ignored, and the HTTP answer rests on the file checks below.
                try {
                    if(deletedItems.size() > 0) {
                        int n = 0;

                        for(MediaItem mi : deletedItems) {
                            // removeFromQueue returns a count; the sum over all deleted items goes
                            // to onItemsRemoved together with the earlier playing state.
                            n += MediaActions.service.removeFromQueue(mi);
                        }

                        MediaActions.service.onItemsRemoved(n, wasPlaying, true);

                    } else {
                        // Nothing was deleted, so playback that may have been stopped above is
                        // resumed.
                        if(wasPlaying){
                            MediaActions.service.play();
                        }
                    }
                } catch (Exception e) {}
            } else {
                return null;
            }

            //  remove possible album art cache
            ImageLoader.evictFromMemory(fullName);


            // A folder's answer depends only on whether FileDeleter can remove the folder after
            // the item deletes.
            if(isDir) {
                if(FileDeleter.deleteDirectory(context, file)) {
                    response = Response.newFixedLengthResponse(Status.OK, "application/json", "{}");
                } else {
                    response =
                            Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                                    String.format("Failed deleting '%s'", name));
                }
            } else {
                // A file's answer is judged by whether it still exists, not by the per-item
                // results above.
                if(!file.exists()) {
                    response = Response.newFixedLengthResponse(Status.OK, "application/json", "{}");
                } else {
                    response =
                            Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                                    String.format("Failed deleting '%s'", name));
                }
            }
        } catch (Exception e) {
            // Any exception escaping the steps above is logged and turned into null.
            Logger.error("WEB: " + e);

            return null;
        }

        return response;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator-ended prefix
     * keeps a sibling like /music2 from passing as inside /music, while the root itself is
     * allowed.
     */
    private boolean isInsideRoot(File file) throws IOException {
        String base = new File(rootPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;

        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Tries the name as given, then with its first letter capitalized, then in upper case, for
     * example content-type, Content-type, CONTENT-TYPE. An empty name throws on substring, which
     * is swallowed, giving null.
     */
    public String getHeader(IHTTPSession session, String headerName) {
        String v = null;

        try {
            v = session.getHeaders().get(headerName);

            if(v == null)
                v = session.getHeaders().get(headerName.substring(0,1).toUpperCase() + headerName.substring(1));

            if(v == null)
                v = session.getHeaders().get(headerName.toUpperCase());
        } catch (Exception e) {}

        return v;
    }

    /**
     * Takes the extension from the URL form of the path, falling back to FileUtils when that is
     * empty. MimeTypeMap returns null for an unknown extension, so the text/html default applies
     * only when no extension is found or an exception occurs.
     */
    public String getMimeType(final String path) {
        try {
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);

            if (TextUtils.isEmpty(ext)) {
                ext = FileUtils.getExtension(path);
            }

            if (ext != null) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        } catch (Exception ignored) {}

        return "text/html";
    }

    /**
     * Reads the request body, up to contentLength bytes when that is zero or more, and parses it
     * as namespace-aware XML. An empty body or any read or parse error gives null.
     */
    public Document parseXmlBody(final IHTTPSession session, final int contentLength) {
        try {
            final InputStream in = session.getInputStream();
            final byte[] buffer = new byte[4096];
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();

            for (;;) {
                int len;
                // Stops once the declared length is reached, so a contentLength of 0 reads nothing
                // and returns null.
                if (contentLength >= 0 && bout.size() >= contentLength) {
                    break;
                }
                try {
                    // Each read asks for at most the remaining bytes. With contentLength 5000, the
                    // first read asks for 4096 and the next for 904, so nothing past the body is
                    // consumed.
                    len = in.read(buffer, 0, contentLength >= 0 ? Math.min(buffer.length, contentLength - bout.size()) : buffer.length);
                } catch (Exception e) {
                    break;
                }

                if (len < 0) {
                    break;
                }

                // A zero-byte read waits 100 ms and retries; an interrupt during the wait ends
                // reading with whatever has arrived.
                if (len == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                    continue;
                }

                bout.write(buffer, 0, len);

                // Without a known length, a read shorter than the buffer ends the loop. Only full
                // 4096-byte reads keep it going.
                if (contentLength < 0 && len < buffer.length) {
                    break;
                }
            }

            // Only a non-empty body is parsed; otherwise the method falls through to null.
            if (bout.size() > 0) {
                final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

                domFactory.setNamespaceAware(true);

                final DocumentBuilder builder = domFactory.newDocumentBuilder();

                //  never load external entities referenced by the request body
                builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                // bout.toString() decodes with the platform default charset, not with the encoding
                // declared in the XML.
                final Document doc = builder.parse(new InputSource(new StringReader(bout.toString())));

                return doc;
            }
        } catch (Exception e) {
            Logger.error("WEB: XML exception: " + e);
        }

        return null;
    }

    /**
     * Installs the factory; an exception during installation is ignored so the constructor still
     * completes.
     */
    public void setupTempFileManager(Context context) {
        try {
            setTempFileManagerFactory(new TempFileManagerFactory());
        } catch (Exception e) {
        }
    }

    /**
     * Gives NanoHTTPD a new TempFileManager on each create call, so each manager tracks only the
     * files it made.
     */
    public class TempFileManagerFactory implements IFactory<ITempFileManager> {
        @Override
        public ITempFileManager create() {
            return new TempFileManager();
        }
    }

    public class TempFileManager implements ITempFileManager {
        /**
         * A NanoHTTPD subfolder of the app's external cache directory, created when a manager is
         * built if it is missing.
         */
        public final File tempDir;
        /**
         * Holds every file made by createTempFile, so that clear can delete them.
         */
        public final List<ITempFile> tempFiles;

        public TempFileManager() {
            this.tempDir = new File(context.getExternalCacheDir(), "NanoHTTPD");
            if (!this.tempDir.exists()) {
                this.tempDir.mkdirs();
            }

            this.tempFiles = new ArrayList<>();
        }

        /**
         * Deletes each tracked file, logging the ones that throw, then empties the list whatever
         * each delete did.
         */
        @Override
        public void clear() {
            for (ITempFile file : this.tempFiles) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                    Logger.error("WEB: could not delete temp file: " + file.getName());
                }
            }

            this.tempFiles.clear();
        }

        @Override
        public ITempFile createTempFile(String filename_hint) throws IOException {
            // Creates a new DefaultTempFile in tempDir and registers it so that clear removes it
            // later.
            ITempFile tempFile = new DefaultTempFile(this.tempDir);

            this.tempFiles.add(tempFile);

            return tempFile;
        }
    }
}
