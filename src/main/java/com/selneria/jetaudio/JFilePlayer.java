package com.selneria.jetaudio;

import android.media.audiofx.Visualizer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTXXX;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The player's file bridge: tags are read and written through jaudiotagger behind integer
 * handles, and the visualizer gets the playing audio from an android.media.audiofx.Visualizer on
 * the player's audio session (set by MediaPlaybackService).
 */
public class JFilePlayer {

    static {
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    private static final HashMap<Integer, AudioFile> tagFiles = new HashMap<>();
    private static int nextHandle = 0;

    private static int mode = 0;
    private static int sessionId = 0;
    private static boolean visEnabled = false;
    private static Visualizer visualizer = null;
    private static final byte[] fftBuffer = new byte[512];

    /**
     * The tag family of a file by its extension: 1 ID3 (mp3), 2 MP4 atoms, 3 Vorbis comments
     * (flac, ogg), 4 the other formats jaudiotagger can tag (wav, aiff, wma, dsf...), 0 none.
     */
    public static int getTagType(String path) {
        if (path == null) return 0;
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (ext.equals("mp3")) return 1;
        if (ext.equals("m4a") || ext.equals("mp4") || ext.equals("m4b") || ext.equals("m4p")) return 2;
        if (ext.equals("flac") || ext.equals("ogg") || ext.equals("oga")) return 3;
        if (ext.matches("wav|wma|aif|aiff|aifc|dsf|dff|ra|rm")) return 4;
        return 0;
    }

    /** Opens the tags of a local file; a handle of 0 or more, or -1 when they cannot be read. */
    public static synchronized int getTag_Init(String path) {
        try {
            if (getTagType(path) == 0 || !new File(path).isFile()) return -1;
            AudioFile file = AudioFileIO.read(new File(path));
            tagFiles.put(nextHandle, file);
            return nextHandle++;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized void getTag_Done(int handle) {
        tagFiles.remove(handle);
    }

    private static FieldKey fieldKey(String key) {
        if ("Title".equals(key)) return FieldKey.TITLE;
        if ("Artist".equals(key)) return FieldKey.ARTIST;
        if ("Album".equals(key)) return FieldKey.ALBUM;
        if ("Year".equals(key)) return FieldKey.YEAR;
        if ("Lyric".equals(key)) return FieldKey.LYRICS;
        return null;
    }

    /**
     * jaudiotagger decodes each frame by its own text encoding, so the encoding is not needed. A key
     * of no common field ("REPLAYGAIN_TRACK_GAIN") names an ID3 TXXX frame, a Vorbis comment or an
     * MP4 freeform atom.
     */
    public static synchronized String getTag_String(int handle, String key, String encoding) {
        AudioFile file = tagFiles.get(handle);
        FieldKey field = fieldKey(key);
        if (file == null || file.getTag() == null) return "";
        try {
            return field != null ? file.getTag().getFirst(field) : getUserField(file.getTag(), key);
        } catch (Exception e) {
            return "";
        }
    }

    private static String getUserField(Tag tag, String key) {
        for (Iterator<TagField> it = tag.getFields(); it.hasNext(); ) {
            TagField field = it.next();
            String id = field.getId();
            if (field instanceof AbstractID3v2Frame && ((AbstractID3v2Frame) field).getBody() instanceof FrameBodyTXXX) {
                id = ((FrameBodyTXXX) ((AbstractID3v2Frame) field).getBody()).getDescription();
            }
            if (field instanceof TagTextField && (id.equalsIgnoreCase(key)
                    || id.toUpperCase(Locale.US).endsWith(":" + key.toUpperCase(Locale.US)))) {
                return ((TagTextField) field).getContent();
            }
        }
        return "";
    }

    /**
     * "Duration" in ms. "AlbumArtOffset" is 0 when there is a picture (its bytes then come from
     * getTag_Binary) and -1 when there is none.
     */
    public static synchronized int getTag_Int(int handle, String key) {
        AudioFile file = tagFiles.get(handle);
        if (file == null) return -1;
        if ("Duration".equals(key)) {
            return (int) (file.getAudioHeader().getPreciseTrackLength() * 1000);
        }
        if ("AlbumArtOffset".equals(key)) {
            return file.getTag() != null && file.getTag().getFirstArtwork() != null ? 0 : -1;
        }
        return 0;
    }

    /** "AlbumArt": the picture bytes; "Lyric": the lyrics as UTF-8 bytes; null when absent. */
    public static synchronized byte[] getTag_Binary(int handle, String key) {
        AudioFile file = tagFiles.get(handle);
        Tag tag = file != null ? file.getTag() : null;
        if (tag == null) return null;
        if ("AlbumArt".equals(key)) {
            Artwork art = tag.getFirstArtwork();
            return art != null ? art.getBinaryData() : null;
        }
        String text = getTag_String(handle, key, null);
        return text.isEmpty() ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** "AlbumArt" takes a picture file's path; "FlushTag" writes the changes to the file. */
    public static synchronized void writeTag_String(int handle, String key, String value) {
        AudioFile file = tagFiles.get(handle);
        if (file == null) return;
        try {
            Tag tag = file.getTagOrCreateAndSetDefault();
            if ("FlushTag".equals(key)) {
                file.commit();
            } else if ("AlbumArt".equals(key)) {
                tag.deleteArtworkField();
                tag.setField(ArtworkFactory.createArtworkFromFile(new File(value)));
            } else if (fieldKey(key) != null) {
                tag.setField(fieldKey(key), value);
            }
        } catch (Exception e) {
            unnamed.Logger.error("TAG: write " + key + ": " + e);
        }
    }

    /** Set by the playback service: mode 2 while it plays, and its player's audio session. */
    public static synchronized void setPlayerState(int playerMode, int audioSessionId) {
        mode = playerMode;
        if (audioSessionId != sessionId) {
            releaseVisualizer();
            sessionId = audioSessionId;
        }
    }

    public static int getMode() {
        return mode;
    }

    public static synchronized void visSetFlag(int flag) {
        visEnabled = flag != 0;
        if (!visEnabled) releaseVisualizer();
    }

    /** The Visualizer reads the audio as it is mixed for output, so no engine buffer is delayed. */
    public static void visSetLatency(int latencyMs) {
    }

    /**
     * Fills left with the spectrum (one magnitude per two entries, 0..255) and right with the
     * waveform (unsigned 8 bit, 128 = silence), 512 entries each.
     */
    public static synchronized boolean visGetData(int latencyMs, byte[] left, byte[] right) {
        if (!visEnabled || sessionId == 0) return false;
        try {
            if (visualizer == null) {
                visualizer = new Visualizer(sessionId);
                visualizer.setCaptureSize(right.length);
                visualizer.setEnabled(true);
            }
            if (visualizer.getWaveForm(right) != Visualizer.SUCCESS
                    || visualizer.getFft(fftBuffer) != Visualizer.SUCCESS) {
                return false;
            }
            for (int i = 0; i < left.length; i++) {
                int k = (i / 2) * 2;
                left[i] = (byte) Math.min(255, (int) (Math.hypot(fftBuffer[k], fftBuffer[k + 1]) * 2));
            }
            return true;
        } catch (Exception e) {
            releaseVisualizer();
            return false;
        }
    }

    private static void releaseVisualizer() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
