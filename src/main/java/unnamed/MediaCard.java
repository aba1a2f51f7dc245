/*
 * Display state for one media card: title, subtitle, a type code, visibility, selection and
 * loading flags, and the image kept as compressed bytes instead of a Bitmap. The constructor
 * compresses the given image through setImage, and toBitmap decodes those bytes again on each
 * call.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MediaCard {

    public CharSequence title;
    public CharSequence subtitle;

    public byte[] imageBytes;

    public boolean visible;
    public boolean selected;
    public boolean loading;

    public int type;

    public MediaCard(Bitmap image, CharSequence title, CharSequence subtitle, int type) {
        this.title = title;
        this.subtitle = subtitle;
        this.selected = false;
        this.type = type;
        this.visible = true;
        this.loading = false;

        setImage(image, type);
    }

    public Bitmap toBitmap() {
        Bitmap result = null;
        try {
            if (imageBytes != null) {
                // Yields null when no bytes are stored or decoding throws, since the exception is
                // swallowed.
                result = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public int getImageSize() {
        // Size of the compressed bytes, or 0 when no image is set.
        return imageBytes != null ? imageBytes.length : 0;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setImage(Bitmap image, int type) {
        // types 5 and 4 are compressed with the alternate setting
        boolean isMediaLarge = type == 5 || type == 4;
        if (image != null) {
            this.imageBytes = BitmapCompressor.compress(image, isMediaLarge);
        } else {
            // A null image clears previously stored bytes, so toBitmap then returns null.
            this.imageBytes = null;
        }
    }

    public void hide() {
        visible = false;
    }
}
