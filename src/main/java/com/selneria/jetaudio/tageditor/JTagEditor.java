/*
 * Edits the audio tags of one song, or of a batch of songs passed by id in the launching intent.
 * onCreate resolves the songs (loadSongs, then loadTags) and builds a TabHost paired with a
 * ViewPager of tag fragments. Under scoped storage it also asks MediaStore for write access. The
 * shared tag field holds the values being edited: for one song it is the file's own tag, and for a
 * batch it is a fresh ID3v2.4 tag holding only the values that all songs share. Saving runs
 * SaveTagTask in the background, which gathers write flags from the fragments, writes with
 * jaudiotagger or the native JFilePlayer path, can fall back to copying through a temp file, and
 * triggers a media scan before the activity finishes.
 */
package com.selneria.jetaudio.tageditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.selneria.jetaudio.JFilePlayer;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;

import unnamed.AlbumArtTagFragment;
import unnamed.AppSettings;
import unnamed.BackgroundTask;
import unnamed.BasicTagFragment;
import unnamed.DisplayUtils;
import unnamed.FeatureFlags;
import unnamed.FileDeleter;
import unnamed.FileTypeUtil;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.LyricTagFragment;
import unnamed.ProgressDialog;
import unnamed.TabFragmentAdapter;
import unnamed.TagFragment;
import unnamed.ThemeUtils;

public class JTagEditor extends AppCompatActivity implements OnClickListener {

	/**
	 * Comes from the "songId" intent extra (default -1), or from the only entry when exactly one
	 * valid id remains. A positive value selects single-song mode in loadSongs, loadTags and
	 * requestMediaWriteAccess.
	 */
	public long songId;
	public String songPath;
	/**
	 * Holds the valid songs from the "songIds" extra. It is set to null when exactly one entry
	 * survives, so code reaching it must check multi first.
	 */
	public ArrayList<SongEntry> songEntries;

	/**
	 * Set by loadTags in single mode. When non-null, saving commits it directly; when null, the
	 * title is updated and the native flush path is used.
	 */
	public AudioFile audioFile = null;

	public TabHost tabHost;
	public ViewPager pager;
	public TabPagerAdapter pagerAdapter;

	public Button eraseButton;
	public Button saveButton;
	public Button cancelButton;

	/**
	 * Static so that TabPagerAdapter.onTabChanged can hide the keyboard without an activity
	 * reference. onCreate assigns it before the adapter is built.
	 */
	public static InputMethodManager inputMethodManager;

	public TagItem[] tagItems;
	public Tag tag;

	public SharedPreferences prefs;
	public String charSet;
	/**
	 * Back presses are ignored while true. onPreExecute sets it, and the done and error callbacks
	 * clear it.
	 */
	public boolean saving = false;
	public boolean multi = false;

	public Tag getTag() {
		return tag;
	}

	/**
	 * Copies the first value of key. An empty source value deletes the field in the destination,
	 * so clearing a field in the editor removes it from the file. Exceptions are swallowed, so a
	 * key the destination cannot hold is silently skipped.
	 */
	public final void copyField(Tag srcTag, Tag dstTag, FieldKey key) {
		try {
			String data = srcTag.getFirst(key);
			if (TextUtils.isEmpty(data))
				dstTag.deleteField(key);
			else
				dstTag.setField(key, data);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the file, gets or creates its tag, copies only the fields whose bit is set in
	 * writeFlags, then commits. Example: writeFlags 0x6 copies ARTIST (0x2) and ALBUM (0x4) and
	 * nothing else. The title bit 0x1 counts only when updateTitle is true, and batch saving
	 * passes false so each song keeps its own title. It returns false for an unsupported tag type
	 * or on any exception.
	 */
	public final boolean writeTagsToFile(String path, Tag tag, int writeFlags, boolean updateTitle)
	{
		if (!FileTypeUtil.isTagSupported(JFilePlayer.getTagType(path)))
			return false;

		try {
			AudioFile file = AudioFileIO.read(new File(path));
			Tag tag2 = file.getTagOrCreateAndSetDefault();

			if (updateTitle && (writeFlags & 0x1) != 0)
				copyField(tag, tag2, FieldKey.TITLE);

			if ((writeFlags & 0x2) != 0)
				copyField(tag, tag2, FieldKey.ARTIST);

			if ((writeFlags & 0x200) != 0)
				copyField(tag, tag2, FieldKey.ALBUM_ARTIST);

			if ((writeFlags & 0x4) != 0)
				copyField(tag, tag2, FieldKey.ALBUM);

			if ((writeFlags & 0x400) != 0)
				copyField(tag, tag2, FieldKey.COMPOSER);

			if ((writeFlags & 0x8) != 0)
				copyField(tag, tag2, FieldKey.YEAR);

			if ((writeFlags & 0x10) != 0)
				copyField(tag, tag2, FieldKey.GENRE);

			if ((writeFlags & 0x20) != 0)
				copyField(tag, tag2, FieldKey.COMMENT);

			if ((writeFlags & 0x40) != 0)
				copyField(tag, tag2, FieldKey.TRACK);

			if ((writeFlags & 0x80) != 0)
				copyField(tag, tag2, FieldKey.DISC_NO);

			// With bit 0x2000 the first artwork is copied if it has binary data. Otherwise the
			// file's artwork is deleted, so a removed picture also reaches the file.
			if ((writeFlags & 0x2000) != 0) {
				Artwork artwork = tag.getFirstArtwork();
				if (artwork != null && artwork.getBinaryData() != null)
					tag2.setField(artwork);
				else
					tag2.deleteArtworkField();
			}

			// A failed commit lands in the catch and returns false, which lets batch saving try
			// copyAndWriteTag instead.
			file.commit();

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Writes through the native JFilePlayer handle: it opens a handle with getTag_Init, optionally
	 * passes an "AlbumArt" image path, writes with "FlushTag", then releases the handle with
	 * getTag_Done. Exceptions are swallowed and nothing is returned.
	 */
	public final void flushTagsToFile(Tag tag, String path, int writeFlags)
	{
		try {
			int jft = JFilePlayer.getTag_Init(path);
			for (int i = 0; i < tagItems.length; i++) {
				TagItem item = tagItems[i];
			}

			File artworkTempFile = null;
			if ((writeFlags & 0x2000) != 0) {
				// With the artwork bit set, CUSTOM1 is read as the path of an image file. That
				// path is handed over only if it names an existing file.
				String apath = tag.getFirst(FieldKey.CUSTOM1);
				if (!apath.isEmpty()) {
					artworkTempFile = new File(apath);
					if (artworkTempFile.isFile()) {
						JFilePlayer.writeTag_String(jft, "AlbumArt", apath);
					}
				}
			}
			// The image is passed by path before "FlushTag" and deleted only after it, so the
			// flush can still reach the file.
			JFilePlayer.writeTag_String(jft, "FlushTag", "");
			if (artworkTempFile != null)
				artworkTempFile.delete();
			JFilePlayer.getTag_Done(jft);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Links a tab's tag to the fragment class and arguments that TabPagerAdapter.getItem
	 * instantiates for that position.
	 */
	public static final class TabInfo {
		public final String tag;
		public final Class<?> fragmentClass;
		public final Bundle fragmentArgs;

		public TabInfo(String tag, Class<?> fragmentClass, Bundle fragmentArgs) {
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			this.fragmentArgs = fragmentArgs;
		}

		public static Class getFragmentClass(TabInfo tabInfo) {
			return tabInfo.fragmentClass;
		}

		public static Bundle getFragmentArgs(TabInfo tabInfo) {
			return tabInfo.fragmentArgs;
		}
	}

	/**
	 * Keeps a TabHost and a ViewPager in step: picking a tab moves the pager, and swiping a page
	 * selects the tab. The TabHost itself shows only empty dummy views; the real content lives in
	 * the pager's fragments.
	 */
	public static class TabPagerAdapter extends TabFragmentAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		public final Context context;
		public final TabHost tabHost;
		public final ViewPager pager;

		public final ArrayList<TabInfo> tabInfos = new ArrayList<>();
		public final ArrayList<Fragment> fragments = new ArrayList<>();

		/**
		 * TabHost requires content for every tab, so this supplies an empty view with zero minimum
		 * size.
		 */
		public static class DummyTabContentFactory implements TabHost.TabContentFactory {
			public final Context context;

			public DummyTabContentFactory(Context context) {
				this.context = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * Tabs and TabInfos are appended in the same call, so a tab's index always equals its page
		 * position.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle fragmentArgs) {
			tabSpec.setContent(new DummyTabContentFactory(context));
			String tag = tabSpec.getTag();

			TabInfo tabInfo = new TabInfo(tag, fragmentClass, fragmentArgs);

			tabInfos.add(tabInfo);
			tabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		/**
		 * Registers itself as the tab-change listener, as the pager's adapter and as its
		 * page-change listener.
		 */
		public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());

			this.context = activity;
			this.tabHost = tabHost;
			this.pager = pager;
			this.tabHost.setOnTabChangedListener(this);
			this.pager.setAdapter(this);
			this.pager.setOnPageChangeListener(this);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Descendant focus on the tab widget is blocked while the tab is switched, then the old
		 * setting is restored, so selecting the tab from a swipe does not move focus into the tab
		 * strip.
		 */
		@Override
		public void onPageSelected(int position) {
			TabWidget widget = tabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			tabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public int getCount() {
			return tabInfos.size();
		}

		/**
		 * Hides the soft keyboard, then shows the page at the same index as the chosen tab.
		 */
		@Override
		public void onTabChanged(String tabId) {
			inputMethodManager.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
			int position = tabHost.getCurrentTab();
			pager.setCurrentItem(position);
		}

		/**
		 * Instantiates the fragment from its TabInfo when the cache does not yet reach this
		 * position, appends it, and returns the cached instance afterwards. Repeated calls, such
		 * as those from showLoadResult, therefore get the same fragment.
		 */
		@Override
		public Fragment getItem(int position) {
			TabInfo tabInfo = tabInfos.get(position);
			if (fragments.size() <= position) {
				Fragment fragment = Fragment.instantiate(context, TabInfo.getFragmentClass(tabInfo).getName(), TabInfo.getFragmentArgs(tabInfo));
				fragments.add(fragment);
			}

			return fragments.get(position);
		}
	}

	/**
	 * Sets the global saving state through MediaActions, then runs SaveTagTask with this activity
	 * as both the editor and the context.
	 */
	@SuppressLint("NewApi")
	public final void startSave() {
		MediaActions.setSaving(this, true);
		SaveTagTask saveTagTask = new SaveTagTask(this, this);
		saveTagTask.execute();
	}

	/**
	 * Does anything only under scoped storage. It builds content URIs for songId, or for each id
	 * in the "songIds" extra, and asks MediaStore.createWriteRequest for write access. The user's
	 * answer returns to onActivityResult with request code 52. Exceptions are ignored.
	 */
	@SuppressLint("NewApi")
	public final void requestMediaWriteAccess() {
		try {
			if (FeatureFlags.isScopedStorage()) {
				// request editable access for media based on app's intent
				final ArrayList<Uri> uries = new ArrayList<>();
				if (songId > 0) {
					uries.add(MediaActions.getSongUri(songId));
				}
				else {
					final long[] songIds = getIntent().getLongArrayExtra("songIds");
					if (ListUtils.isEmpty(songIds) == false) {
						for (long id : songIds) {
							uries.add(MediaActions.getSongUri(id));
						}

					}
				}

				if (uries.size() > 0) {
					final PendingIntent pi = MediaStore.createWriteRequest(getContentResolver(), uries);
					startIntentSenderForResult(pi.getIntentSender(), 52, null, 0, 0, 0);
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Saves in stages. onPreExecute shows progress and may pause playback, doInBackground writes
	 * the tags, and onProgressUpdate advances the bar. onPostExecute either attaches
	 * SaveErrorCallback or starts a media scan, whose listener counts completions and attaches
	 * SaveDoneCallback, which finishes the activity.
	 */
	private static class SaveTagTask extends BackgroundTask<Void, Integer, Void> {
		/**
		 * Id of the track playing when saving starts. It is compared with activity.songId to
		 * decide whether to pause playback and whether to notify a library change.
		 */
		private long songId = -1;
		private JTagEditor activity;
		private Context context;
		private ProgressDialog progressDialog;

		/**
		 * scanCount counts media-scan callbacks. failed records any write failure. extCopyFailed
		 * records a failure of the external-storage copy path, so the error callback can ask for
		 * access.
		 */
		private int scanCount = 0;
		private boolean failed = false;
		private boolean extCopyFailed = false;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);

			progressDialog.setMessage(context.getString(R.string.tag_edit_saving));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			// A single song gets an indeterminate spinner. A batch gets a bar whose maximum is the
			// song count, advanced once per song.
			if (activity.multi == false) {
				progressDialog.setProgressStyle(0);
				progressDialog.setIndeterminate(true);
			}
			else {
				progressDialog.setProgressStyle(1);
				progressDialog.setMax(activity.songEntries.size());
			}

			progressDialog.show();

			songId = MediaActions.getCurrentAudioId();
			// Playback is paused when a batch is saved, or when the edited song is the track
			// playing now.
			if (activity.multi || activity.songId == songId)
				MediaActions.setPlaybackPaused(true);
			scanCount = 0;
			activity.saving = true;
		}

		@Override
		public Void doInBackground(Void... voids) {
			try {
				// True only when one song is edited and no AudioFile was loaded. It is passed to
				// every fragment's collectFlags.
				final boolean updateTitle = (!activity.multi && activity.audioFile == null);

				// collect data from tab fragments..
				int writeFlags = 0;
				// Every fragment in the fragment manager is cast to TagFragment, and their flags
				// are ORed together using the bit layout of writeTagsToFile. Example: if one
				// fragment returns 0x2 and another 0x2000, writeFlags is 0x2002, so only artist
				// and artwork are written.
				ListIterator<Fragment> fragmentIter = activity.getSupportFragmentManager().getFragments().listIterator();
				while (fragmentIter.hasNext()) {
					Fragment fragment= fragmentIter.next();
					writeFlags |= ((TagFragment)fragment).collectFlags(activity.getTag(), updateTitle);
				}
				if (activity.multi == false) {
					if (activity.audioFile != null) {
						// single file editing
						try {
							// The edits were made on the tag obtained from audioFile, so
							// committing it writes them in place. On CannotWriteException the
							// temp-copy path is tried, and failed is set if that also returns
							// false.
							activity.audioFile.commit();
						} catch (CannotWriteException e) {
							Logger.error("TAGEDIT: can not write!");
							failed = !copyAndWriteTag(context, activity.tag, writeFlags, activity.songPath, activity.songId);
						}
					} else {
						// No AudioFile was loaded, so the native JFilePlayer path is used.
						activity.flushTagsToFile(activity.tag, activity.songPath, writeFlags);
					}
				}
				else {
					// batch editing
					for (int i = 0; i < activity.songEntries.size(); ++i) {
						try {
							SongEntry songEntry = activity.songEntries.get(i);
                            // Each song is first written directly without its title. Only if that
                            // returns false is copyAndWriteTag tried, and failed is set only when
                            // both fail. An exception skips that song's progress update, but the
                            // loop goes on.
                            if (!activity.writeTagsToFile(songEntry.songPath, activity.tag, writeFlags, false))
                            if (!copyAndWriteTag(context, activity.tag, writeFlags, songEntry.songPath, songEntry.songId))
                                failed = true;
							publishProgress(i + 1);
						}
						catch (Exception e) {
							failed = true;
						}
					}
				}
			}
			catch (Exception e) {
				Logger.error("TAGEDIT: exception!");
				failed = true;
			}

			return null;
		}

		/**
		 * Writes through a temp copy. Without scoped storage this happens only when
		 * AppSettings.needsExternalCopy is true and the file is on external storage: copy it to a
		 * temp file, write the tag there, and copy it back. A file not on external storage sets
		 * extCopyFailed. Under scoped storage the temp copy is written back through the
		 * ContentResolver stream for the song's media URI. The result is true only when the final
		 * copy back succeeds.
		 */
		private boolean copyAndWriteTag(Context context, Tag tag, int writeFlags, String songPath, long songId) {
			boolean result = false;
			File temp = null;

			try {
				if (!FeatureFlags.isScopedStorage()) {
					if (AppSettings.needsExternalCopy()) {
						if (FileDeleter.isOnExternalStorage(context, songPath)) {
							// 1. copy song file into a temp file
							File orig = new File(songPath);
							temp = FileDeleter.createTempFile(context, orig.getName());
							if (FileDeleter.copyFile(context, orig, temp)) {
								Logger.info("TAGEDIT: copy from ext to int OK");
								// 2. write (new) tag into the temp file
								if (activity.writeTagsToFile(temp.getAbsolutePath(), tag, writeFlags, true)) {
									// 3. copy the temp file back over the original file
									if (FileDeleter.copyFile(context, temp, orig)) {
										Logger.info("TAGEDIT: copy from int to ext OK");
										result = true;
									}
									else {
										Logger.info("TAGEDIT: copy from int to ext FAIL");
										extCopyFailed = true;
									}
								}
							}

							temp.delete();
						}
						else {
							extCopyFailed = true;
						}
					}
				}
				else {
					// copy song file into a temp file
					File orig = new File(songPath);
					temp = FileDeleter.createTempFile(context, orig.getName());
					if (FileDeleter.copyFile(context, orig, temp)) {
						Logger.info("TAGEDIT: copy from ext to int OK. src: " + orig.length() + " bytes, temp: " + temp.length() + " bytes");
						// write (new) tag into the temp file
						if (activity.writeTagsToFile(temp.getAbsolutePath(), tag, writeFlags, true)) {
							FileOutputStream orfs = null;
							FileInputStream tfis = null;
							try {
								// Write modified content back to original file using Content Resolver
								Uri media = MediaActions.getSongUri(songId);
								// Mode "wt" opens the media for writing and truncates it, so the
								// old content is replaced by the temp file's bytes.
								orfs = (FileOutputStream)context.getContentResolver().openOutputStream(media, "wt");
								tfis = new FileInputStream(temp);
								if (orfs != null) {
									FileDeleter.copyStream(tfis, orfs);
									Logger.info("TAGEDIT: copy from int to ext OK. src: " + orig.length() + " bytes, temp: " + temp.length() + " bytes");
									result = true;
								}
							}
							catch (Exception e) {
								result = false;
							}
							finally {
								try {
									if (tfis != null)
										tfis.close();
									if (orfs != null)
										orfs.close();
								}
								catch (Exception e) {
								}
							}
						}
					}
					temp.delete();
				}
			}
			catch (Exception e) {

			}
			// The temp file is removed here too, which also covers the case where an exception
			// skipped the earlier deletes.
			if (temp != null)
				temp.delete();

			return result;
		}

		/**
		 * The value is the 1-based count of songs processed, on the same scale as the maximum set
		 * in onPreExecute.
		 */
		@Override
		public void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			progressDialog.setProgress(values[0]);
		}

		/**
		 * On failure, SaveErrorCallback runs when the dialog completes. On success, the written
		 * paths are scanned so MediaStore picks up the new tags, and MediaScanListener handles
		 * completion.
		 */
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (failed) {
				progressDialog.setOnCompleteListener(new SaveErrorCallback(this));
			}
			else {
				String [] paths;
				if (activity.multi == false) {
					paths = new String[] { activity.songPath };
				}
				else {
					paths = new String[activity.songEntries.size()];
					for (int i = 0; i < activity.songEntries.size(); ++i) {
						SongEntry entry = activity.songEntries.get(i);
						paths[i] = entry.songPath;
					}
				}

				MediaScannerConnection.scanFile(context, paths, null, new MediaScanListener(this));
			}
		}

		/**
		 * Clears the global saving state, finishes the editor, and clears its saving flag.
		 */
		private static class SaveDoneCallback implements ProgressDialog.OnCompleteListener {
			private final MediaScanListener scanListener;

			public SaveDoneCallback(MediaScanListener scanListener) {
				this.scanListener = scanListener;
			}

			@Override
			public void onComplete() {
				MediaActions.setSaving(scanListener.task.activity, false);
				scanListener.task.activity.finish();
				scanListener.task.activity.saving = false;
			}
		}

		private static class MediaScanListener implements  MediaScannerConnection.OnScanCompletedListener {
			private final SaveTagTask task;

			public MediaScanListener(SaveTagTask task) {
				this.task = task;
			}

			/**
			 * Called once per scanned path. Completion is reached on the single song's callback,
			 * or when the count reaches the batch size; for a batch of 3 this is the third
			 * callback. Then the library is notified (for a batch or for the current track), the
			 * media store is refreshed, and the done callback is attached.
			 */
			@Override
			public void onScanCompleted(String path, Uri uri) {
				++task.scanCount;
				if (task.activity.multi == false || task.scanCount >= task.activity.songEntries.size()) {
					if (task.activity.multi || task.activity.songId == task.songId)
						MediaActions.notifyLibraryChanged(true);
					MediaActions.refreshMediaStore(task.activity);
					task.progressDialog.setOnCompleteListener(new SaveDoneCallback(this));
				}
			}
		}

		/**
		 * Shows the save error and releases the saving state without finishing, so the editor
		 * stays open. External access is requested only when needsExternalCopy holds and the
		 * external copy failed.
		 */
		private static class SaveErrorCallback implements ProgressDialog.OnCompleteListener {
			private final SaveTagTask task;

			public SaveErrorCallback(SaveTagTask task) {
				this.task = task;
			}

			@Override
			public void onComplete() {
				Toast.makeText(task.activity, task.activity.getString(R.string.tag_msg_save_error), Toast.LENGTH_LONG).show();
				if (AppSettings.needsExternalCopy() && task.extCopyFailed)
					FileDeleter.requestExternalAccess(task.activity);
				task.activity.saving = false;
				MediaActions.setSaving(task.activity, false);
			}
		}

		public SaveTagTask(JTagEditor activity, Context context) {
			this.activity = activity;
			this.context = context;
		}
	}

	/**
	 * Resolves each id in "songIds" to a path and keeps only existing files with a non-zero media
	 * type. If exactly one survives, it moves into songId and songPath and the list is nulled. A
	 * single song is loaded synchronously; a batch is loaded in a BackgroundTask and shown when
	 * that finishes.
	 */
	public final void loadSongs() {
		songEntries = new ArrayList<>();

		long[] ids = getIntent().getLongArrayExtra("songIds");
		if (ids != null && ids.length > 0) {
			try {
				for (int i = 0; i < ids.length; ++i) {
					String path = MediaActions.getTrackPath(this, ids[i]);
					if (new File(path).isFile()) {
						if (FileTypeUtil.getMediaType(path) != 0)
							songEntries.add(new SongEntry(ids[i], path));
					}
				}
			}
			catch (Exception e) {
			}
		}

		if (songEntries.size() == 1) {
			songId = songEntries.get(0).songId;
			songPath = songEntries.get(0).songPath;
			songEntries = null;
		}

		// When the list was nulled, songId > 0 short-circuits before size() is called. With no
		// survivors and no songId, loadTags returns -1, which shows an error and finishes.
		if (songId > 0 || songEntries.size() == 0) {
			// tag editing single song...
			showLoadResult(loadTags());
		}
		else {
			// tag editing multiple songs... (run loading in background)
			// Set here too: onCreate builds the tabs from multi before the background load sets it.
			multi = true;
			BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
				public int loadResult = 0;

				@Override
				public boolean doInBackground() {
					loadResult = loadTags();
					return loadResult == 0;
				}

				@Override
				public void onPostExecute(boolean cancelled) {
					showLoadResult(loadResult);
				}
			});
		}
	}

	/**
	 * Codes -1, -2 and -3 each show their own toast. Any negative code finishes the activity, and
	 * other negatives do so without a toast. A non-negative result fills every TagFragment from
	 * the shared tag.
	 */
	public final void showLoadResult(int loadResult) {
		if (loadResult < 0) {
			if (loadResult == -1)
				Toast.makeText(JTagEditor.this, getString(R.string.tag_msg_not_supported), Toast.LENGTH_LONG).show();
			else if (loadResult == -2)
				Toast.makeText(JTagEditor.this, getString(R.string.tag_msg_read_error), Toast.LENGTH_LONG).show();
			else if (loadResult == -3)
				Toast.makeText(JTagEditor.this, getString(R.string.tag_msg_not_supported_format), Toast.LENGTH_LONG).show();

			finish();
		}
		else {
			if (pagerAdapter != null) {
				try {
					for (int i = 0; i < pagerAdapter.getCount(); ++i) {
						Fragment f = pagerAdapter.getItem(i);
						if (f instanceof TagFragment)
							((TagFragment) f).fillFields(getTag());
					}
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns 0 on success, -1 for a missing or non-media file or an empty batch, -2 for a read
	 * error, and -3 for an unsupported tag type.
	 */
	public final int loadTags() {
		if (songId > 0) {
			// single file editing
			multi = false;
			try {
				if (TextUtils.isEmpty(songPath))
					songPath = MediaActions.getTrackPath(this, songId);
				if (!new File(songPath).isFile())
					return -1;
				if (FileTypeUtil.getMediaType(songPath) == 0)
					return -1;
			}
			catch (Exception e) {
				return -2;
			}
			if (!FileTypeUtil.isTagSupported(JFilePlayer.getTagType(songPath)))
				return -3;

			try {
				audioFile = AudioFileIO.read(new File(songPath));
				tag = audioFile.getTagOrCreateAndSetDefault();
			}
			catch (Exception e) {
				e.printStackTrace();
				return -2;
			}
		}
		else {
			if (songEntries.size() == 0)
				return - 1;
			// tag editing multiple songs...
			multi = true;
			// For a batch, the shared tag starts empty and receives only the fields whose values
			// match across every readable song.
			tag = new ID3v24Tag();
			final TagFieldSpec[] fieldSpecs = new TagFieldSpec[] {
					new TagFieldSpec(FieldKey.ARTIST, false),
					new TagFieldSpec(FieldKey.ALBUM_ARTIST, false),
					new TagFieldSpec(FieldKey.ALBUM, false),
					new TagFieldSpec(FieldKey.COMMENT, false),
					new TagFieldSpec(FieldKey.GENRE, false),
					new TagFieldSpec(FieldKey.YEAR, true),
					new TagFieldSpec(FieldKey.DISC_NO, true),
			};
			final Tag localTag = new ID3v24Tag();
			// Values are compared only for fewer than 100 songs; at 100 or more the tag stays
			// empty. The first readable song's values go into localTag, and each later song clears
			// sameValue on any mismatch. Example: artists "A", "A", "B" leave ARTIST out, while
			// albums "X", "X", "X" give the tag album "X". Unreadable songs are skipped and do not
			// advance cnt.
			if (songEntries.size() < 100) {
				int cnt = 0;
				Iterator<SongEntry> iter = songEntries.iterator();
				while (iter.hasNext()) {
					SongEntry entry = iter.next();
					try {
						AudioFile audioFile = AudioFileIO.read(new File(entry.songPath));
						Tag mTag = audioFile.getTagOrCreateAndSetDefault();

						if (cnt == 0) {
							// first song: store all fields
							for (int i = 0; i < fieldSpecs.length; ++i) {
								localTag.setField(fieldSpecs[i].key, mTag.getFirst(fieldSpecs[i].key));
							}
						}
						else {
							for (int i = 0; i < fieldSpecs.length; ++i) {
								if (!TextUtils.equals(localTag.getFirst(fieldSpecs[i].key), mTag.getFirst(fieldSpecs[i].key)))
									fieldSpecs[i].sameValue = false;
							}
						}
						++cnt;
					}
					catch (Exception e) {
					}
				}
				// An exception here stops copying the remaining fields.
				try {
					for (int i = 0; i < fieldSpecs.length; ++i) {
						if (fieldSpecs[i].sameValue)
							tag.setField(fieldSpecs[i].key, localTag.getFirst(fieldSpecs[i].key));
					}
				}
				catch (Exception e) {
				}
			}
		}

		return 0;
	}

	/**
	 * Wires the three buttons to onClick. With the old tab style, every tab indicator gets a holo
	 * background, a height of 50dp, 15dp of bottom padding and a text color that matches the
	 * theme. The title depends on multi, so this must run after loadSongs.
	 */
	public final void setupButtons() {
		eraseButton = (Button) findViewById(R.id.tag_edit_erase);
		eraseButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.tag_edit_cancel);
		cancelButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.tag_edit_save);
		saveButton.setOnClickListener(this);

		if (!AppSettings.useNewTabStyle()) {
			final int color = ThemeUtils.isLightTheme(this) ? getResources().getColor(android.R.color.primary_text_light) : getResources().getColor(android.R.color.primary_text_dark);
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i) {
				View view = tabHost.getTabWidget().getChildAt(i);
				view.setBackgroundResource(R.drawable.tab_background_holo);
				view.getLayoutParams().height = DisplayUtils.dpToPx(this, 50);
				view.setPadding(0, 0, 0, DisplayUtils.dpToPx(this, 15));
				TextView textView = view.findViewById(android.R.id.title);
				textView.setTextColor(color);
			}
		}

		if (!multi)
			setTitle(R.string.tag_edit_win_title);
		else
			setTitle(R.string.tag_edit_win_title_multi);
	}

	public final void eraseFields() {
		try {
			// Looks up the current page's fragment by the tag "android:switcher:<pager id>:<tab
			// index>". If none is found, nothing is cleared.
			String tag = String.format("android:switcher:%d:%d", pager.getId(), tabHost.getCurrentTab());
			TagFragment tagFragment = (TagFragment)getSupportFragmentManager().findFragmentByTag(tag);
			if (tagFragment != null)
				tagFragment.clearFields(getTag());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isMulti() {
		return multi;
	}
	
	// Android implementation

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 52 is the MediaStore write request, and a refusal closes the editor. Code 1050
		// passes the granted data and the preferences to FileDeleter.
		switch (requestCode) {
		case 52: // media write request
			if (resultCode != Activity.RESULT_OK)
				finish();
			break;
		case 1050:
			if (resultCode == Activity.RESULT_OK)
				FileDeleter.handlePermissionResult(this, data, prefs);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// While a save runs, back does nothing, so the task's callbacks decide when the activity
		// closes.
		if (!saving)
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and jaudiotagger's Android mode are set before super.onCreate and before any tag is read.
		ThemeUtils.applyTheme(this, getIntent().getBooleanExtra("isLightTheme", false));
		TagOptionSingleton.getInstance().setAndroid(true);
		super.onCreate(savedInstanceState);
		prefs = MediaActions.getPreferences(this);
		// The default is "8859_1" when no character set is stored.
		charSet = prefs.getString("CharacterSet_Flag", "8859_1");

		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.tagedit_tabs_pager);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		songId = getIntent().getLongExtra("songId", -1);
		songPath = getIntent().getStringExtra("songPath");

		// Must run before the tabs are built, since multi decides which tabs exist and the
		// "ReadOnCreate" argument.
		loadSongs();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps every page alive, since at most three tabs are added.
		pager.setOffscreenPageLimit(3);
		pagerAdapter = new TabPagerAdapter(this, tabHost, pager);

		Bundle args = new Bundle();
		// Fragments are told to read on creation only for a single song. A batch is filled later
		// by showLoadResult.
		args.putBoolean("ReadOnCreate", !multi);

		pagerAdapter.addTab(tabHost.newTabSpec("basic").setIndicator(getString(R.string.tab_tab_basic)), BasicTagFragment.class, args);
		// The lyric tab exists only for a single song, so a batch has basic at position 0 and
		// picture at 1.
		if (!multi)
			pagerAdapter.addTab(tabHost.newTabSpec("lyric").setIndicator(getString(R.string.tab_tab_lyric)), LyricTagFragment.class, args);
		pagerAdapter.addTab(tabHost.newTabSpec("picture").setIndicator(getString(R.string.tab_tab_albumart)), AlbumArtTagFragment.class, args);

		if (savedInstanceState != null)
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));

		setupButtons();
		applyWindowSettings();
		// Write access is requested last, after the UI is built.
		requestMediaWriteAccess();
	}

	public void applyWindowSettings() {
		// The preference values are stored as strings and parsed to integers.
		MediaActions.applyLockscreenMode(getWindow(), Integer.valueOf(prefs.getString("lockscreen_mode", "0")));
		MediaActions.applyDisplayAutoOff(getWindow(), Integer.valueOf(prefs.getString("display_autooff_mode", "0")));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag_edit_erase:
			eraseFields();
			break;
		case R.id.tag_edit_cancel:
			finish();
			break;
		case R.id.tag_edit_save:
			startSave();
			break;
		}
	}

	/**
	 * Describes one field compared in batch loading. sameValue starts true and is cleared by
	 * loadTags when any song differs.
	 */
	public static class TagFieldSpec {
		public FieldKey key;
		public boolean numeric;
		public boolean sameValue;

		public TagFieldSpec(FieldKey key, boolean numeric) {
			this.key = key;
			this.numeric = numeric;
			this.sameValue = true;
		}
	}

	/**
	 * A valid song: its MediaStore id and its file path.
	 */
	public static class SongEntry {
		public long songId;
		public String songPath;

		public SongEntry(long songId, String songPath) {
			this.songId = songId;
			this.songPath = songPath;
		}
	}

	public static class TagItem {

	}
}
