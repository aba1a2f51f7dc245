/*
 * Caches the current media metadata in a private app file and reads it back. save writes a format
 * marker, the caller's data source, title, artist, album, source, position, a thumbnail block and
 * an extras block, and load reads the same fields in the same order. load only returns data when
 * the marker matches and the stored data source equals the caller's ignoring case. The thumbnail
 * block is written by writeThumbnail and parsed by readThumbnail, and buildTitle turns title and
 * artist into a styled display string.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MediaInfo {
    /**
     * Both save and load use this name, so changing it between the two calls makes load read a
     * different file.
     */
    public static String cacheFileName = "cur_media_info_v2.bin";

    /**
     * Accepts two markers, one with a length prefix and one where the rest of the stream is the
     * image; any other marker, a size of 0 or less, or a read error gives null.
     */
    public static Bitmap readThumbnail(DataInputStream inStream) {
        Bitmap bmap = null;
        try {
            // thumbnail header
            int header = inStream.readInt();
            if (header == 4280916) {
                // length-prefixed compressed bytes
                int size = inStream.readInt();
                if (size > 0) {
                    byte[] buffer = new byte[size];
                    inStream.readFully(buffer);
                    bmap = BitmapFactory.decodeByteArray(buffer, 0, size);
                }
            } else if (header == 4280917) {
                // image decoded straight from the rest of the stream
                bmap = BitmapFactory.decodeStream(inStream);
            }
        } catch (Exception ignored) {
        }
        return bmap;
    }

    /**
     * Writes the length-prefixed marker, then the compressed length and bytes, or a length of 0
     * when the image is null or compression returns null; readThumbnail turns that 0 into a null
     * bitmap.
     */
    public static void writeThumbnail(DataOutputStream outStream, Bitmap image, boolean large) {
        boolean sentRaw = false;
        try {
            outStream.writeInt(4280916);
            byte[] buffer = null;
            if (image != null) {
                buffer = BitmapCompressor.compress(image, large);
            }
            if (buffer != null) {
                outStream.writeInt(buffer.length);
                outStream.write(buffer);
                sentRaw = true;
            }
            if (!sentRaw) {
                outStream.writeInt(0);
            }
        } catch (Exception ignored) {
        }
    }
    public String title;
    public String artist;
    public String album;
    public String source;
    public SpannableString styledText;
    public int position;
    public Bitmap thumbnail;
    public byte[] extra;

    /**
     * Empty strings instead of null let save call writeUTF on a fresh instance, because writeUTF
     * throws on a null string.
     */
    public MediaInfo() {
        this.title = "";
        this.artist = "";
        this.album = "";
        this.source = "";
        this.styledText = null;
        this.position = 0;
        this.thumbnail = null;
        this.extra = null;
    }

    /**
     * Returns null when the file is missing or unreadable, the marker differs, the stored source
     * doesn't match prevSource, or any read fails.
     */
    public static MediaInfo load(Context context, String prevSource) {
        FileInputStream inFile = null;
        BufferedInputStream inBuffer = null;
        MediaInfo result = null;
        try {
            // Open File
            inFile = context.openFileInput(cacheFileName);
            inBuffer = new BufferedInputStream(inFile);
            DataInputStream inStream = new DataInputStream(inBuffer);
            // Format header
            int header = inStream.readInt();
            if (header != 1447383553)
                return null;
            // Previous data source
            String source = inStream.readUTF();
            // equalsIgnoreCase is false for a null prevSource, so a null argument always gives
            // null.
            if (!source.equalsIgnoreCase(prevSource))
                return null;
            // Data container
            MediaInfo data = new MediaInfo();
            data.title = inStream.readUTF();
            data.artist = inStream.readUTF();
            data.album = inStream.readUTF();
            data.source = inStream.readUTF();
            data.position = inStream.readInt();
            data.thumbnail = readThumbnail(inStream);
            // Extras are optional here: any other marker leaves extra null.
            int extrasHeader = inStream.readInt();
            if (extrasHeader == 5003602) {
                int expectedSize = inStream.readInt();
                // save writes -1 for null extras, so a negative size keeps extra null, while a
                // size of 0 gives an empty array.
                if (expectedSize >= 0) {
                    data.extra = new byte[expectedSize];
                    inStream.readFully(data.extra);
                }
            }
            // result is assigned only after every field is read, so a failure part-way returns
            // null, not a half-filled object.
            result = data;
        } catch (Exception ignored) {
        } finally {
            // The early returns above also pass through this block, so the streams are closed on
            // every path.
            try {
                if (inBuffer != null)
                    inBuffer.close();
                if (inFile != null)
                    inFile.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * With a title and an artist, joins them with four spaces and colours the artist part with the
     * secondary text colour, e.g. "Song" and "Band" give length 12 with the span from 8 to 12.
     * With only a title it is used plain, and otherwise styledText keeps its earlier value.
     */
    public void buildTitle() {
        try {
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(artist)) {
                styledText = new SpannableString(title + "    " + artist);
                styledText.setSpan(new ForegroundColorSpan(ThemeUtils.getSecondaryTextColor()), styledText.length() - artist.length(), styledText.length(), 0);
            } else if (!TextUtils.isEmpty(title)) {
                styledText = new SpannableString(title);
            }
        } catch (Exception ignored) {
        }
    }

    /** Tags were read from the file: it has a title or a duration. */
    public boolean isValid() {
        // A zero or negative position together with an empty title counts as invalid.
        return !TextUtils.isEmpty(title) || position > 0;
    }

    /**
     * Uses the same position test as isValid, without looking at the title.
     */
    public boolean isPlaying() {
        return this.position > 0;
    }

    /**
     * Writes the fields in the order load reads them and replaces any earlier file; returns false
     * on any exception, such as a null string field making writeUTF throw.
     */
    public boolean save(Context context, String dataSource) {
        FileOutputStream outFile = null;
        BufferedOutputStream outBuffer = null;
        try {
            outFile = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            outBuffer = new BufferedOutputStream(outFile);
            DataOutputStream outStream = new DataOutputStream(outBuffer);
            // Format header
            outStream.writeInt(1447383553);
            // Previous data source
            outStream.writeUTF(dataSource);
            // Data items
            outStream.writeUTF(this.title);
            outStream.writeUTF(this.artist);
            outStream.writeUTF(this.album);
            outStream.writeUTF(this.source);
            outStream.writeInt(this.position);
            // Image
            writeThumbnail(outStream, thumbnail, false);
            // Extras
            outStream.writeInt(5003602);
            if (extra != null) {
                outStream.writeInt(extra.length);
                outStream.write(extra);
            } else {
                // -1 marks absent extras, which load's size check reads back as a null extra.
                outStream.writeInt(-1);
            }
            // Closing here flushes the buffer inside the try, so a write failure returns false;
            // errors from closing again in the finally block are ignored.
            outStream.close();
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (outBuffer != null)
                    outBuffer.close();
                if (outFile != null)
                    outFile.close();
            } catch (Exception ignored) {
            }
        }
        return true;
    }
}
