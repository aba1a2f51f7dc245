package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/** A document reached through a storage access framework tree grant (files on an SD card). */
public class DocumentFileRef {
    private final Context context;
    private final Uri uri;

    public DocumentFileRef(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    private long queryLong(String column) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.close();
        }
    }

    /** The size in bytes, or -1 when unknown. */
    public long getLength() {
        return queryLong(DocumentsContract.Document.COLUMN_SIZE);
    }

    /** Files that can be written, folders in which files can be created. */
    public boolean hasWritePermission() {
        long flags = queryLong(DocumentsContract.Document.COLUMN_FLAGS);
        return flags > 0 && (flags & (DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                | DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)) != 0;
    }

    public boolean deleteFile() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }
}
