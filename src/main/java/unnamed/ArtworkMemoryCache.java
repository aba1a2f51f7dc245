package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Artwork cards kept in memory by key, within a byte budget of compressed images; the oldest
 * entries go first. Callers lock on the cache themselves.
 */
public class ArtworkMemoryCache {

    private final LinkedHashMap<String, MediaCard> mCards;
    private final long mMaxBytes;
    private long mBytes = 0;

    /** accessOrder: a get moves the entry to the young end; maxBytes <= 0 takes an eighth of the heap. */
    public ArtworkMemoryCache(boolean accessOrder, int maxBytes) {
        mCards = new LinkedHashMap<String, MediaCard>(64, 0.75f, accessOrder);
        mMaxBytes = maxBytes > 0 ? maxBytes : Runtime.getRuntime().maxMemory() / 8;
    }

    public MediaCard get(String key) {
        return key == null ? null : mCards.get(key);
    }

    public void put(String key, MediaCard card) {
        if (key == null || card == null) {
            return;
        }
        remove(key);
        mCards.put(key, card);
        mBytes += card.getImageSize();
        Iterator<Map.Entry<String, MediaCard>> it = mCards.entrySet().iterator();
        while (mBytes > mMaxBytes && it.hasNext()) {
            Map.Entry<String, MediaCard> e = it.next();
            if (e.getValue() == card) {
                break;
            }
            mBytes -= e.getValue().getImageSize();
            it.remove();
        }
    }

    public void remove(String key) {
        MediaCard old = mCards.remove(key);
        if (old != null) {
            mBytes -= old.getImageSize();
        }
    }

    /** Keeps the entry but marks it for reloading (ImageLoader rebuilds hidden cards). */
    public void invalidate(String key) {
        MediaCard card = get(key);
        if (card != null) {
            card.hide();
        }
    }

    public void clear() {
        mCards.clear();
        mBytes = 0;
    }

    /** Drops the cards of one type; -1 drops all. */
    public void clearType(int type) {
        Iterator<Map.Entry<String, MediaCard>> it = mCards.entrySet().iterator();
        while (it.hasNext()) {
            MediaCard card = it.next().getValue();
            if (type == -1 || card.type == type) {
                mBytes -= card.getImageSize();
                it.remove();
            }
        }
    }

    /** Bytes held by cards of one type. */
    public int getTypeSize(int type) {
        int size = 0;
        for (MediaCard card : mCards.values()) {
            if (card.type == type) {
                size += card.getImageSize();
            }
        }
        return size;
    }

    /** Number of cards of one type. */
    public int getTypeCount(int type) {
        int count = 0;
        for (MediaCard card : mCards.values()) {
            if (card.type == type) {
                count++;
            }
        }
        return count;
    }

    /** 0 not cached (or of another type), 1 shown with an image, 2 text only, 3 waiting to be reloaded. */
    public int getStatus(int type, String key) {
        MediaCard card = get(key);
        if (card == null || card.type != type) {
            return 0;
        }
        if (!card.isVisible()) {
            return 3;
        }
        return card.getImageSize() > 0 ? 1 : 2;
    }

    /** Number of cards of one type whose key starts with the given prefix. */
    public int getMatchCount(int type, String prefix) {
        int count = 0;
        for (Map.Entry<String, MediaCard> e : mCards.entrySet()) {
            if (e.getValue().type == type && prefix != null && e.getKey().startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }
}
