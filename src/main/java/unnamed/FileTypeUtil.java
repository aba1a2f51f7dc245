package unnamed;

import java.util.Arrays;
import java.util.HashSet;

/** Media type of a file, from its name, and what can be done with its tags. */
public class FileTypeUtil {
    private static final HashSet<String> AUDIO = new HashSet<String>(Arrays.asList(
            "mp3", "mp2", "mp1", "wav", "ogg", "oga", "opus", "flac", "m4a", "m4b", "mp4", "aac", "3gp",
            "wma", "ape", "mpc", "wv", "aif", "aiff", "dsf", "dff", "amr", "mka", "tta", "ac3", "mid", "midi"));
    /** Formats whose tags (and embedded art) are read and written. */
    private static final HashSet<String> TAGGED = new HashSet<String>(Arrays.asList(
            "mp3", "ogg", "oga", "opus", "flac", "m4a", "m4b", "mp4", "wma", "wav", "aif", "aiff", "dsf"));

    private static String extension(String name) {
        if (name == null) return null;
        int query = name.indexOf('?');
        return FileUtils.getExtension(query >= 0 && FileUtils.isUriString(name) ? name.substring(0, query) : name);
    }

    /**
     * 1 for audio (a network URL without an extension counts as an audio stream), 0 for anything
     * else, playlists included.
     */
    public static int getMediaType(String name) {
        String ext = extension(name);
        if (ext == null) return FileUtils.isNetworkPath(name) ? 1 : 0;
        int host = name.indexOf("://") + 3;
        if (host >= 3 && name.indexOf('/', host) < 0 && FileUtils.isNetworkPath(name)) return 1;
        return AUDIO.contains(ext) ? 1 : 0;
    }

    public static boolean hasTags(String path) {
        String ext = extension(path);
        return ext != null && TAGGED.contains(ext);
    }

    /** Local files whose tags the tag editor can write. */
    public static boolean isTagEditable(String path) {
        return hasTags(path) && !FileUtils.isNetworkPath(path) && !FileUtils.isUriString(path);
    }

    /** Tag types from JFilePlayer.getTagType: 0 or less means none the editor can handle. */
    public static boolean isTagSupported(int tagType) {
        return tagType > 0;
    }
}
