/*
 * Checks that a title edited from the songs browser ends up in the audio file and then in the
 * browser's list. The test uses the helpers inherited from LibraryTestBase and the
 * MediaStoreStandIn.Scanner shadow from @Config. It opens the songs tab and reads the first row's
 * path and title. Through the row's context menu it starts JTagEditor for a result, changes the
 * title, saves, and waits for the editor to finish. It then checks the tag with jaudiotagger,
 * hands the result back to the browser and looks for the new title. The finally block writes the
 * old title back.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.selneria.jetaudio.tageditor.JTagEditor;
import com.selneria.jetaudioplut.R;

import host.MediaStoreStandIn;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/** Tags edited from a browser are saved into the file; the host's scanner answers, and the browser shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreStandIn.Scanner.class)
public class TagEditJobsTest extends LibraryTestBase {

    @Test
    public void titleEditedFromTheSongsListIsSavedAndShown() throws Exception {
        TrackBrowserActivity songs = open(TrackBrowserActivity.class, tab(2, 0));
        int pos = position(songs, 0);
        // The cursor row supplies both the file path and the old title, which are needed later for
        // the checks and for restoring the tag.
        Cursor row = (Cursor) list(songs).getAdapter().getItem(pos);
        File file = new File(row.getString(row.getColumnIndexOrThrow("_data")));
        String old = row.getString(row.getColumnIndexOrThrow("title"));
        try {
            // The context menu is built for the row first, so that selecting id 52 acts on that
            // row. The browser then starts the editor for a result, captured on the next line.
            songs.createContextMenuItems(new RoboMenu(songs), 0, pos, list(songs).getItemIdAtPosition(pos));
            songs.onContextItemSelected2(52);
            ShadowActivity.IntentForResult started = shadowOf(songs).getNextStartedActivityForResult();
            // The editor is built from the exact intent the browser started, so it receives the
            // same extras.
            JTagEditor editor = Robolectric.buildActivity(JTagEditor.class, started.intent).setup().get();
            settle(editor);
            // The editor must open showing the title the browser listed.
            assertEquals(old, ((EditText) editor.findViewById(R.id.tag_edit_title)).getText().toString());
            ((EditText) editor.findViewById(R.id.tag_edit_title)).setText("Edited Title");
            editor.findViewById(R.id.tag_edit_save).performClick();
            // The host's scanner re-reads the file into its row and calls back: the editor closes.
            for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(editor.isFinishing());
            // The tag is read straight from the file, not from the library, to show the save
            // reached the disk.
            assertEquals("Edited Title", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
            // The editor's result code and data go back to the browser the way the framework would
            // deliver them.
            shadowOf(songs).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            settle(songs);
            boolean shown = false;
            // Every adapter row is checked for the file's path; the value of shown comes from the
            // last matching row.
            for (int r = 0; r < list(songs).getAdapter().getCount(); r++) {
                Cursor c = (Cursor) list(songs).getAdapter().getItem(r);
                if (c != null && file.getAbsolutePath().equals(c.getString(c.getColumnIndexOrThrow("_data"))))
                    shown = "Edited Title".equals(c.getString(c.getColumnIndexOrThrow("title")));
            }
            assertTrue(shown);
        } finally {
            // Runs even when an assertion fails, so the file's title never stays changed.
            AudioFile af = AudioFileIO.read(file); // the sample library is shared with the other tests
            af.getTag().setField(FieldKey.TITLE, old);
            af.commit();
        }
    }
}
