/*
 * Asks for a playlist file name and returns it to the caller instead of writing anything. The
 * target folder comes from the "dir" extra, and the field is prefilled with the first free
 * "<name>.m3u" variant there. On Save, the caller gets its own extras back, plus the typed name
 * and the full .m3u path.
 */
package com.selneria.jetaudio.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selneria.jetaudio.Activity_Root;
import com.selneria.jetaudioplut.R;

import java.io.File;

import unnamed.FileUtils;
import unnamed.ThemeUtils;

public class SaveFileDialog extends Activity_Root
{
    /**
     * Target folder from the "dir" extra. It is shown in the message view and joined with the
     * typed name on save.
     */
    public String directory;

    public EditText nameEdit;
    public ImageButton clearButton;
    public Button createButton;

    public Bundle extras; /* used as is in onClick() */

    public TextWatcher nameWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        // Enables saving only while the trimmed text is non-empty; there is no check for existing
        // files here.
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String name = getInputName();

            if (TextUtils.isEmpty(name))
                createButton.setEnabled(false);
            else
                createButton.setEnabled(true);
        }
    };

    public View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String name = getInputName();
            if (!TextUtils.isEmpty(name))
            {
                // For example, directory "/sdcard/Music" and name "Mix" give
                // "/sdcard/Music/Mix.m3u".
                File f = new File(directory, name + ".m3u");
                Intent intent = new Intent();
                if (extras != null) intent.putExtras(extras);
                // This runs after the incoming extras are copied, so it replaces any "name" extra
                // the caller sent.
                intent.putExtra("name", name);
                intent.putExtra("filename", f.getAbsolutePath());

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    public void onCreate(Bundle instanceState)
    {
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
        createButton.setOnClickListener(saveClickListener);
        ((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                finish();
            }
        });

        String defaultfile = null;

        // Only the typed name is saved and restored. directory and extras always come from the
        // intent, which a recreated activity gets again.
        directory = getIntent().getStringExtra("dir");
        extras = getIntent().getExtras();
        // A restored state brings back the typed text as is. A fresh start computes a free name
        // from the "name" extra.
        if (instanceState != null)
            defaultfile = instanceState.getString("filename");
        else
        {
            String defaultname = getIntent().getStringExtra("name");
            defaultfile = findAvailableFileName(directory, defaultname);
        }
        if (defaultfile == null)
        {
            finish();
            return;
        }

        setTitle(getString(R.string.eq_save));

        nameEdit.setMaxLines(3);
        nameEdit.setHorizontallyScrolling(false);

        // The watcher is attached after this, so setting the initial text does not trigger it.
        nameEdit.setText(defaultfile);
        nameEdit.setSelection(nameEdit.getText().length());
        nameEdit.addTextChangedListener(nameWatcher);

        TextView messageView = ((TextView)findViewById(R.id.message));
        if (messageView != null)
        {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(directory);
        }

        setFinishOnTouchOutside(false);
    }
    public void onResume()
    {
        super.onResume();
    }
    public void onSaveInstanceState(Bundle outcicle)
    {
        super.onSaveInstanceState(outcicle);
        // Saves only the trimmed text; onCreate reads it back as defaultfile.
        outcicle.putString("filename", getInputName());
    }

    /**
     * Tries "<name>.m3u", then "<name> 1.m3u", "<name> 2.m3u" and so on. For example, if "Mix.m3u"
     * and "Mix 1.m3u" exist, the loop stops at "Mix 2.m3u".
     */
    public final String findAvailableFileName(String dir, String defaultName)
    {
        String newfile = null;
        File f = new File(dir, defaultName + ".m3u");
        int namemod = 0;
        while (f.exists())
        {
            namemod++;
            f = new File(dir, defaultName + " " + namemod + ".m3u");
            // Stops after "<name> 100.m3u" even if that file exists, so the loop always ends.
            if (namemod >= 100) break;
        }
        // Returns the chosen file name after passing it through FileUtils.getBaseName.
        newfile = FileUtils.getBaseName(f.getName());
        return newfile;
    }

    public final String getInputName()
    {
        return nameEdit.getText().toString().trim();
    }

}
