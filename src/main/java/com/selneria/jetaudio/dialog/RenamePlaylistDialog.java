/*
 * Lets the user rename one existing playlist, given by the "playlist_id" intent extra, and keeps
 * the Create button enabled only for a usable name. onCreate resolves the id and current name,
 * prefills the field and sets a title; every edit goes through updateCreateButton. On Create, a
 * MediaStore playlist gets a direct row update; other playlists go to PlaylistUtils. If that
 * throws, a MediaStore playlist is deleted and recreated under the new name with its items copied
 * back. Success returns RESULT_OK and closes the dialog.
 */
package com.selneria.jetaudio.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selneria.jetaudio.Activity_Root;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PlaylistIds;
import unnamed.PlaylistUtils;
import unnamed.ThemeUtils;

public class RenamePlaylistDialog extends Activity_Root
{
    /**
     * Read from the intent (-1 if absent) or from saved state. onCreate finishes the activity
     * unless it is a MediaStore or file playlist id.
     */
    public long playlistId;
    /**
     * Current stored name, looked up from playlistId on each create so the title shows the live
     * name even after a restore.
     */
    public String defaultName;

    public EditText nameEdit;
    public ImageButton clearButton;
    public Button createButton;

    public TextWatcher nameWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }


        // Each keystroke re-runs the enable and duplicate checks.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCreateButton();
        }
    };

    public View.OnClickListener createClickListener = new View.OnClickListener()
    {
        public void onClick(View view) {
            // The text is trimmed, so a name of only spaces counts as empty and the click does
            // nothing.
            String name = getInputName();
            if (!TextUtils.isEmpty(name))
            {
                boolean success = true;
                try
                {
                    // MediaStore rows are updated by _id with the id passed as a string argument.
                    // Other kinds are handled by PlaylistUtils.renamePlaylist.
                    if (PlaylistIds.isMediaStorePlaylist(playlistId))
                    {
                        ContentResolver resolver = getContentResolver();
                        ContentValues values = new ContentValues(1);
                        values.put(android.provider.MediaStore.Audio.Playlists.NAME, name);
                        resolver.update(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "_id=?", new String[] {
                                Long.valueOf(playlistId).toString()
                        });
                    }
                    else
                        PlaylistUtils.renamePlaylist(RenamePlaylistDialog.this, playlistId, name, true);
                }
                catch (Exception ex)
                {
                    // Items are read before the delete so they can be re-added afterwards. A file
                    // playlist has no fallback here and just leaves success false, with no
                    // message.
                    Logger.log(ex.toString());
                    /* fall back to deleting the playlist and recreating it under the new name */
                    try
                    {
                        if (PlaylistIds.isMediaStorePlaylist(playlistId))
                        {
                            ContentResolver resolver = getContentResolver();
                            ArrayList<MediaItem> files = MediaActions.getPlaylistItems(RenamePlaylistDialog.this, playlistId, false);

                            // At least one row must be deleted before a new playlist is created;
                            // zero rows counts as failure.
                            if (resolver.delete(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id = " + playlistId, null) > 0)
                            {
                                Uri newUri = MediaActions.createPlaylist(RenamePlaylistDialog.this, name, true);
                                long newId;
                                // The new id is the last path segment of the returned Uri. A
                                // segment that is not a number throws, and the outer catch shows
                                // the failure toast.
                                if ((newUri != null) && ((newId = Long.parseLong(newUri.getLastPathSegment())) >= 0))
                                    MediaActions.addToPlaylist(RenamePlaylistDialog.this, newId, files, false, true, false, false);
                                else
                                    success = false;
                            }
                            else
                                success = false;
                        }
                        else
                            success = false;
                    }
                    catch (Exception exx)
                    {
                        Logger.log(exx.toString());
                        Toast.makeText(RenamePlaylistDialog.this, R.string.create_playlist_failed, Toast.LENGTH_SHORT).show();
                        success = false;
                    }
                }
                // On failure the dialog stays open with no result set; a fallback that throws also
                // shows a message.
                if (success)
                {
                    // The change notification goes out only for MediaStore playlists, and only
                    // while the feature flag allows it.
                    if (PlaylistIds.isMediaStorePlaylist(playlistId) && FeatureFlags.shouldNotifyPlaylistChanges())
                        getContentResolver().notifyChange(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);

                    // The result carries no data, so the caller must already know which playlist
                    // it asked to rename.
                    setResult(RESULT_OK);
                    Toast.makeText(RenamePlaylistDialog.this, R.string.playlist_renamed_message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    };

    public void onCreate(Bundle instanceState)
    {
    	// The theme is applied before super.onCreate and setContentView so the inflated views pick
    	// it up.
    	ThemeUtils.applyTheme(this);
        super.onCreate(instanceState);
        setContentView(R.layout.create_playlist);

        nameEdit = ((EditText)findViewById(R.id.playlist));
        clearButton = ((ImageButton)findViewById(R.id.find_dialog_text_clear_button));
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    nameEdit.setText("");
                }
            });
        }
        createButton = ((Button)findViewById(R.id.create));
        createButton.setOnClickListener(createClickListener);
        ((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                finish();
            }
        });

        String editName;
        // After recreation the typed text comes back from the bundle, but the current name is
        // looked up again.
        if (instanceState != null)
        {
            playlistId = instanceState.getLong("playlist_id");
            defaultName = MediaActions.getPlaylistName(this, playlistId);
            editName = instanceState.getString("defaultname");
        }
        else
        {
            playlistId = getIntent().getLongExtra("playlist_id", -1);
            defaultName = MediaActions.getPlaylistName(this, playlistId);
            editName = defaultName;
        }
        // Finishes before anything is shown if the id is of neither kind or either name is
        // missing.
        if (!(PlaylistIds.isMediaStorePlaylist(playlistId) || PlaylistIds.isFilePlaylist(playlistId)) || (defaultName == null) || (editName == null))
        {
            finish();
            return;
        }

        // On a first launch editName equals defaultName, so the "same" prompt is used. A restore
        // whose text differs from the stored name uses the "diff" prompt.
        int promptTextId = defaultName.equals(editName) ? R.string.rename_playlist_same_prompt : R.string.rename_playlist_diff_prompt;

        setTitle(String.format(getString(promptTextId), new Object[] {
                defaultName
        }));

        nameEdit.setMaxLines(3);
        nameEdit.setHorizontallyScrolling(false);

        // The text is set before the watcher is attached, so updateCreateButton is called directly
        // once to set the starting state.
        nameEdit.setText(editName);
        nameEdit.setSelection(nameEdit.getText().length());
        nameEdit.addTextChangedListener(nameWatcher);
        updateCreateButton();

        setFinishOnTouchOutside(false);
    }
    public void onResume()
    {
        super.onResume();
    }
    public void onSaveInstanceState(Bundle outcicle)
    {
        super.onSaveInstanceState(outcicle);
        // Saves the trimmed field text under "defaultname", which onCreate reads back as editName.
        outcicle.putString("defaultname", getInputName());
        outcicle.putLong("playlist_id", playlistId);
    }

    public final String getInputName()
    {
        return nameEdit.getText().toString().trim();
    }

    public final void updateCreateButton()
    {
        String name = getInputName();

        if (TextUtils.isEmpty(name))
            createButton.setEnabled(false);
        else
        {
            if (PlaylistIds.isMediaStorePlaylist(playlistId))
            {
                // For a MediaStore playlist, any non-negative id returned for the name counts as
                // taken and disables the button without changing its label.
                long matchid = MediaActions.findPlaylistId(this, name);

                if (matchid < 0)
                {
                    /* no match - enable create button */
                    createButton.setEnabled(true);
                    createButton.setText(R.string.create_playlist_create_text);
                }
                else
                {
                    /* name already exists */
                    createButton.setEnabled(false);
                }
            }
            else
            {
                // File playlists get no duplicate check; any non-empty name is accepted.
                createButton.setEnabled(true);
                createButton.setText(R.string.create_playlist_create_text);
            }
        }
    }
}
