/*
 * Lyrics page of the tag editor. It inflates its own layout and binds the lyrics text field to the
 * LYRICS tag key through TagFragment.bindField.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.jetaudioplut.R;

import org.jaudiotagger.tag.FieldKey;

/** The tag editor's lyrics page (single songs only). */
public class LyricTagFragment extends TagFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tagedit_lyric, container, false);
    }

    @Override
    protected void bindFields(View view) {
        bindField(view, R.id.tag_edit_lyric, FieldKey.LYRICS, 0x100);
    }
}
