package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.jetaudio.MediaActions;

/**
 * A browser's artwork loader: an ImageLoader whose image size follows the screen's layout style,
 * plus the grid metrics its rows use (margins, label height, text size in dip, paddings).
 */
public class AlbumArtCache extends ImageLoader {

    /** Grid margin; wideGridMargin when "layout_style_grid_margin" is set. Pixels. */
    public int gridMargin;
    public int wideGridMargin;
    /** Height of a grid item's text block, pixels. */
    public int labelHeight;
    /** Base text size in dip: 12, 14 or 16 for the "layout_textsize" setting 0..2. */
    public int textSize;
    public int paddingLeft;
    public int paddingRight;
    public int menuPaddingLeft;
    public int menuPaddingRight;
    public int layoutStyle;

    public AlbumArtCache(Context context, Activity activity, int layoutStyle) {
        super(context, activity, 0);
        setLayoutStyle(context, activity, layoutStyle);
    }

    public void setLayoutStyle(Context context, Activity activity, int layoutStyle) {
        this.layoutStyle = layoutStyle;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int step = 0;
        try {
            step = Integer.parseInt(prefs.getString("layout_textsize", "0"));
        } catch (Exception ex) {
        }
        float density = context.getResources().getDisplayMetrics().density;
        textSize = 12 + 2 * step;
        gridMargin = Math.round(4 * density);
        wideGridMargin = Math.round(12 * density);
        labelHeight = Math.round((textSize + 1 + textSize + 8) * density);
        paddingLeft = paddingRight = Math.round(8 * density);
        menuPaddingLeft = menuPaddingRight = Math.round(16 * density);
        configure(context, activity, MediaActions.getItemHeight(context, layoutStyle, step));
    }

    /** Width of a grid column: as many columns of about the style's item size as fit, at least two. */
    public int calculateColumnWidth(int width, int margin) {
        int columns = Math.max(2, (width + margin) / Math.max(1, _size + margin));
        return (width - margin * (columns - 1)) / columns;
    }

    /** Text block of a grid 1 item (text laid over the picture's foot). */
    public void applyGrid1InfoStyle(View infoArea) {
        setInfoHeight(infoArea, labelHeight);
    }

    /** Text block of a grid 2 item (text under the picture). */
    public void applyGrid2InfoStyle(View infoArea) {
        setInfoHeight(infoArea, labelHeight + gridMargin);
    }

    private void setInfoHeight(View infoArea, int height) {
        if (infoArea == null) {
            return;
        }
        ViewGroup.LayoutParams lp = infoArea.getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            infoArea.setLayoutParams(lp);
        }
        infoArea.setPadding(paddingLeft, 0, paddingRight, 0);
    }
}
