package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.selneria.jetaudio.tageditor.JTagEditor;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/** Tags edited from a browser are saved into the file, and the browser shows them once scanned. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TagEditJobsTest.Scanner.class)
public class TagEditJobsTest extends LibraryTestBase {

    /** The system media scanner's connection: keeps what the app hands over, for the test to answer as the host. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        static final List<String> paths = new ArrayList<>();
        static MediaScannerConnection.OnScanCompletedListener listener;

        @Implementation
        protected static void scanFile(Context context, String[] p, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            paths.addAll(Arrays.asList(p));
            listener = callback;
        }
    }

    @Test
    public void titleEditedFromTheSongsListIsSavedAndShown() throws Exception {
        TrackBrowserActivity songs = open(TrackBrowserActivity.class, tab(2, 0));
        int pos = position(songs, 0);
        Cursor row = (Cursor) list(songs).getAdapter().getItem(pos);
        File file = new File(row.getString(row.getColumnIndexOrThrow("_data")));
        String old = row.getString(row.getColumnIndexOrThrow("title"));
        try {
            songs.createContextMenuItems(new RoboMenu(songs), 0, pos, list(songs).getItemIdAtPosition(pos));
            songs.onContextItemSelected2(52);
            ShadowActivity.IntentForResult started = shadowOf(songs).getNextStartedActivityForResult();
            JTagEditor editor = Robolectric.buildActivity(JTagEditor.class, started.intent).setup().get();
            settle(editor);
            assertEquals(old, ((EditText) editor.findViewById(R.id.tag_edit_title)).getText().toString());
            ((EditText) editor.findViewById(R.id.tag_edit_title)).setText("Edited Title");
            Scanner.paths.clear();
            editor.findViewById(R.id.tag_edit_save).performClick();
            for (int i = 0; i < 200 && Scanner.paths.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList(file.getAbsolutePath()), Scanner.paths);
            assertEquals("Edited Title", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));

            // The host's scanner re-reads the folder's files into the media store and calls back.
            app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?",
                    new String[] {file.getParent() + "/%"});
            store.scan(file.getParentFile());
            Scanner.listener.onScanCompleted(file.getAbsolutePath(), Uri.fromFile(file));
            settle(editor);
            assertTrue(editor.isFinishing());
            shadowOf(songs).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            settle(songs);
            boolean shown = false;
            for (int r = 0; r < list(songs).getAdapter().getCount(); r++) {
                Cursor c = (Cursor) list(songs).getAdapter().getItem(r);
                if (c != null && file.getAbsolutePath().equals(c.getString(c.getColumnIndexOrThrow("_data"))))
                    shown = "Edited Title".equals(c.getString(c.getColumnIndexOrThrow("title")));
            }
            assertTrue(shown);
        } finally {
            AudioFile af = AudioFileIO.read(file); // the sample library is shared with the other tests
            af.getTag().setField(FieldKey.TITLE, old);
            af.commit();
        }
    }
}
