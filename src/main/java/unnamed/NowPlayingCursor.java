package unnamed;

import android.content.Context;

import com.selneria.jetaudio.MediaPlaybackService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cursor over the now-playing queue, in queue order. Moves and removals change the saved queue
 * (MediaPlaybackService.saveQueue, keeping the current entry current) and then have the service
 * read it back.
 */
public class NowPlayingCursor extends AudioCursor {
    private final MediaPlaybackService service;

    public NowPlayingCursor(Context context, MediaPlaybackService service, String[] projection) {
        super(context, projection, null);
        this.service = service;
        load(context);
    }

    @Override
    public ArrayList<MediaItem> createItemList() {
        return MediaPlaybackService.getQueue(context);
    }

    public void moveItem(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size() || from == to) return;
        int current = service.getQueuePosition();
        items.add(to, items.remove(from));
        if (current == from) {
            current = to;
        } else if (from < current && to >= current) {
            current--;
        } else if (from > current && to <= current) {
            current++;
        }
        save(current, true);
    }

    public void removeItem(int position) {
        removeItems(new int[] {position}, true);
    }

    public void removeItem(int position, boolean refreshNow) {
        removeItems(new int[] {position}, refreshNow);
    }

    /**
     * Removes the entries at these positions; with refreshNow the service reads the queue back at
     * once, else the caller has it do so (refreshQueue). False when nothing was removed.
     */
    public boolean removeItems(int[] positions, boolean refreshNow) {
        int current = service.getQueuePosition();
        int[] sorted = positions.clone();
        Arrays.sort(sorted);
        boolean changed = false;
        for (int i = sorted.length - 1; i >= 0; i--) {
            int pos = sorted[i];
            if (pos < 0 || pos >= items.size()) continue;
            items.remove(pos);
            changed = true;
            if (pos < current) current--;
        }
        if (changed) {
            save(Math.min(current, items.size() - 1), refreshNow);
        }
        return changed;
    }

    private void save(int current, boolean refreshNow) {
        MediaPlaybackService.saveQueue(context, items, current);
        if (refreshNow) {
            service.refreshQueue(service.isPlaying());
        }
    }
}
