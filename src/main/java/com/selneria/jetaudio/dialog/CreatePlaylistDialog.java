/*
 * Collects a playlist name and creates the playlist. onCreate fills the field with the text saved
 * before a restart, or else with nextFreeName. Every text change then runs updateCreateButton,
 * which checks the trimmed name against the existing playlists. create asks MediaActions for the
 * new playlist and finishes with the result; if that fails, it shows a toast and the dialog stays
 * open.
 */
package com.selneria.jetaudio.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selneria.jetaudio.Activity_Root;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import unnamed.ThemeUtils;

/**
 * Dialog activity that makes a new playlist under the typed name. The result (RESULT_OK) carries
 * the new playlist's Uri as data (its last segment is the playlist id) and the launching intent's
 * extras (such as "song_ids"). An empty name, or one a playlist already has, cannot be created.
 */
public class CreatePlaylistDialog extends Activity_Root {
    public EditText nameEdit;
    public Button createButton;

    @Override
    public void onCreate(Bundle instanceState) {
        // The theme is set before super.onCreate and setContentView, so the layout inflated next
        // is drawn with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(instanceState);
        setContentView(R.layout.create_playlist);
        setTitle(R.string.new_playlist);
        nameEdit = (EditText) findViewById(R.id.playlist);
        createButton = (Button) findViewById(R.id.create);
        // The clear button is optional here: when the layout has no such view, no listener is
        // attached and nothing fails.
        View clearButton = findViewById(R.id.find_dialog_text_clear_button);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    nameEdit.setText("");
                }
            });
        }
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                create();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // After a restart the saved trimmed text comes back. On a fresh start nextFreeName runs,
        // which may query the playlists several times.
        nameEdit.setText(instanceState != null ? instanceState.getString("defaultname") : nextFreeName());
        // The cursor goes after the prefilled text, so typing appends to it.
        nameEdit.setSelection(nameEdit.getText().length());
        nameEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCreateButton();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // The watcher is added only after the field was filled, so the button state for that first
        // text has to be set here.
        updateCreateButton();
        // A touch outside the window does not close the dialog; only cancel, create or back does.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text is saved trimmed, so after a restart any leading or trailing spaces are gone.
        outState.putString("defaultname", getInputName());
    }

    public final String getInputName() {
        // Both checks and create use this trimmed value. A name of only spaces becomes "", which
        // keeps the button disabled.
        return nameEdit.getText().toString().trim();
    }

    /** "Playlist 1", "Playlist 2" ...: the first such name no playlist has yet. */
    public final String nextFreeName() {
        // The loop has no upper bound and stops at the first free name. For example, if "Playlist
        // 1" and "Playlist 2" exist, i=1 and i=2 find ids of 0 or more, and i=3 returns "Playlist
        // 3".
        String pattern = getString(R.string.new_playlist_name_template);
        for (int i = 1; ; i++) {
            String name = String.format(pattern, i);
            if (MediaActions.findPlaylistId(this, name) < 0) {
                return name;
            }
        }
    }

    public final void updateCreateButton() {
        String name = getInputName();
        // Enabled only for a non-empty name for which findPlaylistId answers below zero, that is,
        // a name no playlist has yet.
        createButton.setEnabled(!TextUtils.isEmpty(name) && MediaActions.findPlaylistId(this, name) < 0);
    }

    public final void create() {
        String name = getInputName();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Uri uri = MediaActions.createPlaylist(this, name, false);
        // A null Uri means the playlist was not made. The dialog then stays open with no result
        // set.
        if (uri == null) {
            Toast.makeText(this, R.string.create_playlist_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        // The extras are copied only when the launching intent carried some, because getExtras can
        // be null.
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        result.setData(uri);
        setResult(RESULT_OK, result);
        finish();
    }
}
