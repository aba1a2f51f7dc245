package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selneria.jetaudio.MediaActions;

import java.util.ArrayList;

/**
 * Shares a track's album art, with the audio file too when withAudio is set. The art is read in
 * the background and handed over as a picture in the media store; title and artist go along as
 * the message. Without art only the audio file (withAudio) is shared.
 */
public class PlaylistTask extends BackgroundTask<Void, Void, Uri> {
    private final Activity activity;
    private final boolean withAudio;
    private final String title;
    private final String artist;
    private final long trackId;
    private final long albumId;
    private final String path;

    public PlaylistTask(Activity activity, boolean withAudio, String title, String artist, long trackId, long albumId,
                        String path) {
        this.activity = activity;
        this.withAudio = withAudio;
        this.title = title;
        this.artist = artist;
        this.trackId = trackId;
        this.albumId = albumId;
        this.path = path;
    }

    @Override
    public Uri doInBackground(Void... params) {
        try {
            Bitmap art = AlbumArtLoader.getArtWithDefaults(activity, path, trackId, albumId, -1L, 0);
            if (art == null) {
                return null;
            }
            String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), art, title, artist);
            return url != null ? Uri.parse(url) : null;
        } catch (Exception e) {
            Logger.error("PlaylistTask: " + e);
            return null;
        }
    }

    @Override
    public void onPostExecute(Uri art) {
        ArrayList<Uri> streams = new ArrayList<Uri>();
        if (art != null) {
            streams.add(art);
        }
        if (withAudio) {
            streams.add(trackId >= 0 ? MediaActions.getSongUri(trackId) : MediaActions.getSharedFileUri(activity, path));
        }
        if (streams.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(withAudio ? "*/*" : "image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(artist) ? title : title + " - " + artist);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
