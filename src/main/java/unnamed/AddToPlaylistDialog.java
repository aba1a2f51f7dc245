package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

/**
 * The "add to playlist" chooser: the user's playlists (MediaStore ones, then the app's own), with
 * "New playlist" first when there are items to add. Picking a playlist hands it to the listener,
 * or adds the items to it. "New playlist" opens CreatePlaylistDialog for request 1030 with the
 * items' ids as "song_ids"; the screen adds them when the playlist is made.
 */
public class AddToPlaylistDialog {
    public interface Listener {
        void onSelected(PlaylistIds playlist, boolean addToTop);
    }

    private final Activity activity;
    private final ArrayList<MediaItem> items;
    private final String currentPlaylist;
    private final Listener listener;
    private final boolean addToTop;

    /** currentPlaylist: the list the items come from (its id as text), left out of the choices. */
    public AddToPlaylistDialog(Activity activity, ArrayList<MediaItem> items, String currentPlaylist, Listener listener,
                               boolean addToTop) {
        this.activity = activity;
        this.items = items;
        this.currentPlaylist = currentPlaylist;
        this.listener = listener;
        this.addToTop = addToTop;
    }

    /** The choice of a playlist only, handed to the listener. */
    public AddToPlaylistDialog(Activity activity, boolean withCreate, Listener listener, boolean addToTop) {
        this(activity, withCreate ? new ArrayList<MediaItem>() : null, null, listener, addToTop);
    }

    public void show() {
        final ArrayList<PlaylistIds> playlists = new ArrayList<PlaylistIds>();
        Cursor c = MediaActions.query(activity, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                playlists.add(new PlaylistIds(c.getLong(0), c.getString(1)));
            }
            c.close();
        }
        playlists.addAll(PlaylistUtils.getPlaylists(activity));
        for (int i = playlists.size() - 1; i >= 0; i--) {
            if (String.valueOf(playlists.get(i).getId()).equals(currentPlaylist)) {
                playlists.remove(i);
            }
        }
        final int first = items != null ? 1 : 0;
        CharSequence[] names = new CharSequence[playlists.size() + first];
        if (first == 1) {
            names[0] = activity.getString(R.string.new_playlist);
        }
        for (int i = 0; i < playlists.size(); i++) {
            names[i + first] = playlists.get(i).name;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < first) {
                            Intent intent = new Intent(activity, CreatePlaylistDialog.class);
                            intent.putExtra("song_ids", MediaItem.toIdArray(items));
                            activity.startActivityForResult(intent, 1030);
                            return;
                        }
                        PlaylistIds playlist = playlists.get(which - first);
                        if (listener != null) {
                            listener.onSelected(playlist, addToTop);
                        } else {
                            MediaActions.addToPlaylist(activity, playlist.getId(), items, addToTop);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
