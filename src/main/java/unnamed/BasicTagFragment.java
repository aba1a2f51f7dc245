/*
 * Inflates the basic tag page and ties each text field to a jaudiotagger FieldKey. Each field is
 * paired with a flag bit that bindField receives.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.jetaudio.tageditor.JTagEditor;
import com.selneria.jetaudioplut.R;

import org.jaudiotagger.tag.FieldKey;

/**
 * The tag editor's first page: title, artist, album, album artist, composer, genre, year, track,
 * disc and comment. A batch keeps each file's own title, so the title is not shown then.
 */
public class BasicTagFragment extends TagFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds it to container.
        return inflater.inflate(R.layout.tagedit_basic, container, false);
    }

    @Override
    protected void bindFields(View view) {
        // When editing several files, both the title label and its field are hidden, and the title
        // is never bound, so its 0x1 bit is not passed.
        if (((JTagEditor) getActivity()).isMulti()) {
            view.findViewById(R.id.tag_edit_title_label).setVisibility(View.GONE);
            view.findViewById(R.id.tag_edit_title).setVisibility(View.GONE);
        } else {
            bindField(view, R.id.tag_edit_title, FieldKey.TITLE, 0x1);
        }
        // Each field has its own single bit, and the bits do not follow screen order (album artist
        // 0x200, genre 0x10). Keep each field's value when reordering the lines.
        bindField(view, R.id.tag_edit_artist, FieldKey.ARTIST, 0x2);
        bindField(view, R.id.tag_edit_album, FieldKey.ALBUM, 0x4);
        bindField(view, R.id.tag_edit_album_artist, FieldKey.ALBUM_ARTIST, 0x200);
        bindField(view, R.id.tag_edit_composer, FieldKey.COMPOSER, 0x400);
        bindField(view, R.id.tag_edit_genre, FieldKey.GENRE, 0x10);
        bindField(view, R.id.tag_edit_year, FieldKey.YEAR, 0x8);
        bindField(view, R.id.tag_edit_track, FieldKey.TRACK, 0x40);
        bindField(view, R.id.tag_edit_disc, FieldKey.DISC_NO, 0x80);
        bindField(view, R.id.tag_edit_comment, FieldKey.COMMENT, 0x20);
    }
}
