package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.selneria.jetaudio.tageditor.JTagEditor;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.util.ArrayList;

/**
 * A page of the tag editor. Its text boxes show fields of the editor's tag; on saving, the boxes
 * the user changed are written back into that tag, and each gives its bit of the write mask that
 * picks what is copied into every file of a batch.
 */
public abstract class TagFragment extends Fragment {
    private final ArrayList<EditText> boxes = new ArrayList<>();
    private final ArrayList<FieldKey> keys = new ArrayList<>();
    private final ArrayList<Integer> bits = new ArrayList<>();
    private final ArrayList<String> shown = new ArrayList<>();
    private Tag pendingTag;

    /** Binds the page's text boxes with bindField. */
    protected abstract void bindFields(View view);

    protected final void bindField(View view, int id, FieldKey key, int bit) {
        boxes.add((EditText) view.findViewById(id));
        keys.add(key);
        bits.add(bit);
        shown.add("");
    }

    /** The tag from the editor's loading, or else the last one filled in, with or without views. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boxes.clear();
        keys.clear();
        bits.clear();
        shown.clear();
        bindFields(view);
        if (getArguments() != null && getArguments().getBoolean("ReadOnCreate"))
            fillFields(((JTagEditor) getActivity()).getTag());
        else if (pendingTag != null)
            fillFields(pendingTag);
    }

    public void fillFields(Tag tag) {
        pendingTag = tag;
        if (getView() == null || tag == null) {
            return;
        }
        for (int i = 0; i < boxes.size(); i++) {
            String value = tag.getFirst(keys.get(i));
            boxes.get(i).setText(value);
            shown.set(i, value);
        }
    }

    public void clearFields(Tag tag) {
        for (int i = 0; i < boxes.size(); i++)
            boxes.get(i).setText("");
    }

    /**
     * Writes the changed boxes into tag (an emptied box deletes the field) and returns their bits.
     * The title's copy into other files is decided by the editor (updateTitle).
     */
    public int collectFlags(Tag tag, boolean updateTitle) throws Exception {
        int flags = 0;
        for (int i = 0; i < boxes.size(); i++) {
            String value = boxes.get(i).getText().toString();
            if (value.equals(shown.get(i)))
                continue;
            if (value.isEmpty())
                tag.deleteField(keys.get(i));
            else
                tag.setField(keys.get(i), value);
            flags |= bits.get(i);
        }
        return flags;
    }
}
