package unnamed;

/**
 * Media ids of the car browser. A browsable id is its category prefix ("__BY_ALBUM__", written
 * "__WORD_WORD__") followed by the item's id or path: "__BY_ALBUM__12", "__BY_FOLDER__/sdcard/Music".
 * A playable id is the item's own id, "|", then the id of the list it was shown in:
 * "34|__BY_ALBUM__12", "$2|__BY_PLAYLIST__5", "__SHUFFLE_ALL__|__BY_GENRE__3".
 */
public class MediaIds {
    private static final String SEPARATOR = "|";

    public static String encode(String prefix, String id) {
        return prefix + (id == null ? "" : id);
    }

    public static String encodeWithParent(String id, String parentId) {
        return id + SEPARATOR + parentId;
    }

    /** The id or path after the category prefix; "" for a bare prefix. */
    public static String decode(String mediaId) {
        int end = mediaId.startsWith("__") ? mediaId.indexOf("__", 2) : -1;
        return end < 0 ? mediaId : mediaId.substring(end + 2);
    }

    /** The item's own id in a playable id (the whole id when it has no parent). */
    public static String leaf(String mediaId) {
        int i = mediaId.indexOf(SEPARATOR);
        return i < 0 ? mediaId : mediaId.substring(0, i);
    }

    /** The id of the list a playable id was shown in; "" when it has none. */
    public static String parent(String mediaId) {
        int i = mediaId.indexOf(SEPARATOR);
        return i < 0 ? "" : mediaId.substring(i + 1);
    }
}
