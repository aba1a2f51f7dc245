package com.selneria.jetaudio.tageditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.selneria.jetaudioplut.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import host.MediaStoreStandIn;
import host.SampleMedia;

@RunWith(RobolectricTestRunner.class)
public class JTagEditorTest {
    /**
     * A fresh folder per test keeps files rewritten by one save from being seen by the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Root of the sample library; every track path is resolved under it.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        music = SampleMedia.make(folder.newFolder("Music"));
        MediaStoreStandIn.install(app, music);
    }

    /**
     * Builds Music/artist/album/name.wav, e.g. ("Anna Vale", "Northern Lights", "01 First Snow")
     * gives Music/Anna Vale/Northern Lights/01 First Snow.wav; the title in the tag is "First
     * Snow", not the file name.
     */
    private File track(String artist, String album, String name) {
        return new File(music, artist + "/" + album + "/" + name + ".wav");
    }

    private long idOf(File file) {
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private JTagEditor open(Intent intent) {
        // Callers pass only extras; the target class is set here, and setup() takes the activity
        // through create, start and resume before settle() runs its posted work.
        intent.setClass(app, JTagEditor.class);
        JTagEditor editor = Robolectric.buildActivity(JTagEditor.class, intent).setup().get();
        settle();
        return editor;
    }

    private JTagEditor openSingle(File file) {
        // Single-song mode needs both the media-store id and the path extras.
        return open(new Intent().putExtra("songId", idOf(file)).putExtra("songPath", file.getAbsolutePath()));
    }

    private void settle() {
        // Twenty steps of 100 ms advance two seconds of main-looper time, so delayed posts that
        // schedule further posts still get run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the save button and waits until the media scan of the written files is asked for. */
    private void save(JTagEditor editor, int files) throws Exception {
        // Clears earlier scan requests so the count below only covers paths from this save.
        ShadowMediaScannerConnection.reset();
        editor.findViewById(R.id.tag_edit_save).performClick();
        // Stops after at most 200 rounds of 20 ms, once enough paths were asked for, or once the
        // editor reports it is no longer saving; the sleep lets the background save progress and
        // idle() runs the callbacks it posts to the main thread.
        for (int i = 0; i < 200 && ShadowMediaScannerConnection.getSavedPaths().size() < files && editor.saving; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(files, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private Tag tagOf(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    @Test
    public void showsTheTagsOfOneSong() {
        JTagEditor editor = openSingle(track("Anna Vale", "Northern Lights", "01 First Snow"));
        assertEquals("First Snow", text(editor, R.id.tag_edit_title));
        assertEquals("Anna Vale", text(editor, R.id.tag_edit_artist));
        assertEquals("Northern Lights", text(editor, R.id.tag_edit_album));
        assertEquals("Lena Ortiz", text(editor, R.id.tag_edit_composer));
        assertEquals("2019", text(editor, R.id.tag_edit_year));
        assertEquals("1", text(editor, R.id.tag_edit_track));
        assertTrue(text(editor, R.id.tag_edit_lyric).startsWith("Snow on the harbour wall"));
        // A single song yields three pager pages, against two in multi-song mode.
        assertEquals(3, editor.pagerAdapter.getCount());
    }

    @Test
    public void cancelClosesWithoutWriting() throws Exception {
        File file = track("Quiet Harbor", "Driftwood", "01 Driftwood");
        JTagEditor editor = openSingle(file);
        // The typed title must not reach the file when the editor is cancelled.
        type(editor, R.id.tag_edit_title, "Changed");
        editor.findViewById(R.id.tag_edit_cancel).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Driftwood", tagOf(file).getFirst(FieldKey.TITLE));
    }

    @Test
    public void savesTitleGenreLyricsAndPictureIntoTheFile() throws Exception {
        File file = track("Anna Vale", "Northern Lights", "02 Glass Harbour");
        JTagEditor editor = openSingle(file);
        type(editor, R.id.tag_edit_title, "Glass Harbour (Live)");
        type(editor, R.id.tag_edit_genre, "Jazz");
        type(editor, R.id.tag_edit_lyric, "Tide comes in");

        // An 8 x 8 PNG written to disk serves as the picked cover image.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        File png = folder.newFile("cover.png");
        ImageIO.write(image, "png", png);
        editor.findViewById(R.id.tag_edit_albumart_select).performClick();
        // The select button is expected to launch a GET_CONTENT picker; the result is then handed
        // back with a file URI to the PNG.
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        save(editor, 1);
        Tag tag = tagOf(file);
        assertEquals("Glass Harbour (Live)", tag.getFirst(FieldKey.TITLE));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        assertEquals("Tide comes in", tag.getFirst(FieldKey.LYRICS));
        // The stored artwork must equal the PNG file byte for byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), tag.getFirstArtwork().getBinaryData());
        // A field that was never touched keeps its old value after saving.
        assertEquals("Anna Vale", tag.getFirst(FieldKey.ARTIST));
    }

    @Test
    public void severalSongsGetTheCommonFieldAndKeepTheirTitles() throws Exception {
        File a = track("Anna Vale", "Northern Lights", "01 First Snow");
        File b = track("Anna Vale", "Paper Boats", "02 Low Tide");
        // A songIds array rather than songId/songPath puts the editor in multi-song mode.
        JTagEditor editor = open(new Intent().putExtra("songIds", new long[] {idOf(a), idOf(b)}));
        assertTrue(editor.isMulti());
        assertEquals(2, editor.pagerAdapter.getCount());
        // Both songs share the artist, so it is shown; their albums differ, so the album field
        // starts empty.
        assertEquals("Anna Vale", text(editor, R.id.tag_edit_artist));
        assertEquals("", text(editor, R.id.tag_edit_album));
        type(editor, R.id.tag_edit_album, "Collected");

        save(editor, 2);
        assertEquals("Collected", tagOf(a).getFirst(FieldKey.ALBUM));
        assertEquals("Collected", tagOf(b).getFirst(FieldKey.ALBUM));
        // Only the changed album is written to both files; titles and the untyped year stay as
        // they were per file.
        assertEquals("First Snow", tagOf(a).getFirst(FieldKey.TITLE));
        assertEquals("Low Tide", tagOf(b).getFirst(FieldKey.TITLE));
        assertEquals("2019", tagOf(a).getFirst(FieldKey.YEAR));
    }

    @Test
    public void lettersTypedIntoTheYearAreRefused() throws Exception {
        File file = track("Miro Sato", "Night Market", "02 Late Train");
        JTagEditor editor = openSingle(file);
        EditText year = (EditText) editor.findViewById(R.id.tag_edit_year);
        year.setText("");
        // Keys 2, X, 0, 2, 4 are sent as down/up pairs; the X is refused, leaving "2024".
        for (int key : new int[] {KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4}) {
            year.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            year.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("2024", year.getText().toString());
        save(editor, 1);
        assertEquals("2024", tagOf(file).getFirst(FieldKey.YEAR));
        // Saving the new year must not blank the title loaded on open.
        assertFalse(tagOf(file).getFirst(FieldKey.TITLE).isEmpty());
    }

    @Test
    public void eraseEmptiesTheFieldsOfTheOpenTab() {
        JTagEditor editor = openSingle(track("Anna Vale", "Northern Lights", "01 First Snow"));
        // Erase clears the fields of the page in view only; the lyric on another page keeps its
        // text.
        editor.findViewById(R.id.tag_edit_erase).performClick();
        assertEquals("", text(editor, R.id.tag_edit_title));
        assertTrue(text(editor, R.id.tag_edit_lyric).startsWith("Snow on the harbour wall"));
    }

    /** A file that is not a song is refused with a message, and the editor closes. */
    @Test
    public void aFileThatIsNoSongIsRefused() throws Exception {
        File text = folder.newFile("notes.txt");
        // Id 99999 is not in the store and the path points to a text file.
        JTagEditor editor = open(new Intent().putExtra("songId", 99999L).putExtra("songPath", text.getAbsolutePath()));
        assertTrue(editor.isFinishing());
        assertEquals(app.getString(R.string.tag_msg_not_supported), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
