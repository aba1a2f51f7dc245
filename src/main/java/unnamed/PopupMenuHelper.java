package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/** The drop-down menu of the multi-select toolbar's "more" button, anchored to that button. */
public class PopupMenuHelper extends PopupMenu {

    public PopupMenuHelper(Context context, View anchor) {
        super(context, anchor);
    }
}
