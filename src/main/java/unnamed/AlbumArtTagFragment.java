/*
 * Keeps one picture and a changed flag between loading and saving a tag. fillFields takes the
 * tag's first picture and clears the flag; a picked image or clearFields replaces the picture and
 * sets the flag; collectFlags writes it back only when the flag is set. The select button opens a
 * content picker with request code 1, and onActivityResult reads the chosen image whole into bytes
 * and builds an Artwork from them. showArtwork decodes the held bytes into the page's ImageView,
 * and does nothing while the fragment has no view.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selneria.jetaudioplut.R;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The tag editor's picture page: shows the embedded cover, takes a new one from the image picker,
 * and the erase button removes it.
 */
public class AlbumArtTagFragment extends TagFragment implements View.OnClickListener {
    private Artwork artwork;
    private boolean changed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tagedit_albumart, container, false);
        view.findViewById(R.id.tag_edit_albumart_select).setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindFields(View view) {
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's own request code 1 with a result and a content URI is handled, so a
        // cancelled pick leaves the picture as it was.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // The finally block closes the stream even when copying fails.
                FileDeleter.copyStream(in, bytes);
            } finally {
                in.close();
            }
            Artwork picked = ArtworkFactory.getNew();
            picked.setBinaryData(bytes.toByteArray());
            // The MIME type comes from the image bytes' signature, not from what the picker
            // reports.
            picked.setMimeType(ImageFormats.getMimeTypeForBinarySignature(picked.getBinaryData()));
            picked.setPictureType(PictureTypes.DEFAULT_ID);
            artwork = picked;
            changed = true;
            showArtwork();
        } catch (Exception e) {
            // On any read failure the held picture and the changed flag stay as they were.
            Logger.error("TAGEDIT: picture not read: " + e);
        }
    }

    private void showArtwork() {
        if (getView() == null)
            return;
        ImageView image = (ImageView) getView().findViewById(R.id.tag_edit_albumart);
        byte[] data = artwork != null ? artwork.getBinaryData() : null;
        // A null bitmap empties the image; decodeByteArray also gives null for bytes it cannot
        // decode.
        image.setImageBitmap(data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null);
    }

    @Override
    public void fillFields(Tag tag) {
        super.fillFields(tag);
        // Without a view the tag's picture is not taken, and the previous picture and flag remain.
        if (getView() == null || tag == null)
            return;
        artwork = tag.getFirstArtwork();
        // A freshly loaded picture counts as unchanged, so saving leaves the tag's artwork alone
        // unless it is edited.
        changed = false;
        showArtwork();
    }

    @Override
    public void clearFields(Tag tag) {
        artwork = null;
        changed = true;
        showArtwork();
    }

    @Override
    public int collectFlags(Tag tag, boolean updateTitle) throws Exception {
        if (!changed)
            return 0;
        // All artwork fields are deleted first, so the tag ends with only the held picture, or
        // none when it was erased; 0x2000 is returned only on a change, 0 otherwise.
        tag.deleteArtworkField();
        if (artwork != null)
            tag.setField(artwork);
        return 0x2000;
    }
}
