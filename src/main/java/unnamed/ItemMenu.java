/*
 * Builds a popup sheet of action buttons. The sheet is inflated once in the constructor, and each
 * added item inflates its own view into the sheet's grid. Each show method creates a new
 * PopupWindow around that same sheet. Items and their views are kept in two parallel lists at the
 * same index, which findItemView relies on. A click dismisses the popup before the listener is
 * told, and gaining focus reports a highlight.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

/**
 * A sheet of action buttons (icon over title) laid out in a grid, with a title and subtitle line,
 * shown in a popup window over a screen area or next to a view.
 */
public class ItemMenu {

    public interface OnItemClickListener {
        void onItemHighlighted(ItemMenu menu, int position, int actionId);

        void onItemClick(ItemMenu menu, int position, int actionId);
    }

    private final Activity activity;
    private final ViewGroup parent;
    private final int itemLayout;
    private final View sheet;
    private final GridLayout grid;
    /**
     * Parallel to itemViews: index i of each list holds the item and the view added together, and
     * i is the position passed to the listener.
     */
    private final ArrayList<MenuActionItem> items = new ArrayList<MenuActionItem>();
    private final ArrayList<View> itemViews = new ArrayList<View>();
    private OnItemClickListener listener;
    /**
     * The most recently created window; it is null until the first show, and isShowing and dismiss
     * act only on it.
     */
    private PopupWindow window;

    public ItemMenu(Activity activity, ViewGroup parent, int itemLayout, int sheetLayout) {
        this.activity = activity;
        this.parent = parent;
        this.itemLayout = itemLayout;
        // The parent supplies layout parameters, but the sheet is not attached to it; it is shown
        // only inside a PopupWindow.
        sheet = LayoutInflater.from(activity).inflate(sheetLayout, parent, false);
        // The sheet layout must contain a GridLayout with id android.R.id.list and TextViews with
        // ids title and summary; the casts and lookups here and in setTitle depend on them.
        grid = (GridLayout) sheet.findViewById(android.R.id.list);
        // Hides both heading lines until a caller supplies text.
        setTitle(null, null);
    }

    public void setColumnCount(int columns) {
        grid.setColumnCount(columns);
    }

    public void setTitle(String title, String subtitle) {
        TextView titleView = (TextView) sheet.findViewById(android.R.id.title);
        TextView subtitleView = (TextView) sheet.findViewById(android.R.id.summary);
        titleView.setText(title);
        // Only null hides a line; an empty string leaves it visible but blank.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
    }

    /** Adds the visible items of the menu, in order. */
    public void setMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden menu items are skipped, so positions count only the added items. For example,
            // with A hidden and B visible, B gets position 0. Disabled items are still added, with
            // a disabled view.
            if (item.isVisible()) {
                addItem(new MenuActionItem(item.getItemId(), String.valueOf(item.getTitle()), item.getIcon(), item.isEnabled()));
            }
        }
    }

    public void addItem(MenuActionItem item) {
        // The position is captured before the add below, so it equals the item's index in both
        // lists. The listeners keep this value.
        final int position = items.size();
        final int actionId = item.id;
        View view = LayoutInflater.from(activity).inflate(itemLayout, grid, false);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        // With no icon, the image view is removed from layout rather than left as an empty gap.
        if (item.icon != null) {
            icon.setImageDrawable(item.icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.title);
        // A disabled view does not respond to touch, so its click listener is not called from a
        // tap.
        view.setEnabled(item.enabled);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the popup is already gone when the listener runs. The
                // listener can show this menu again, since each show builds a fresh window.
                dismiss();
                if (listener != null) {
                    listener.onItemClick(ItemMenu.this, position, actionId);
                }
            }
        });
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus, for example through key navigation, counts as a highlight;
                // losing focus reports nothing.
                if (hasFocus && listener != null) {
                    listener.onItemHighlighted(ItemMenu.this, position, actionId);
                }
            }
        });
        items.add(item);
        itemViews.add(view);
        // The view is auto-placed in the next free cell of the grid, wrapping according to the
        // column count.
        grid.addView(view);
    }

    public View findItemView(int actionId) {
        // Linear search; with duplicate action ids, the first added item's view is returned.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == actionId) {
                return itemViews.get(i);
            }
        }
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the sheet at the bottom of the area's window. */
    public void showAt(View area, PopupWindow.OnDismissListener onDismiss) {
        // A null area falls back to the parent passed to the constructor, whose window the popup
        // is shown in.
        createWindow(onDismiss).showAtLocation(area != null ? area : parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /** Shows the sheet below the anchor view. */
    public void show(View anchor, PopupWindow.OnDismissListener onDismiss) {
        createWindow(onDismiss).showAsDropDown(anchor);
    }

    /** Shows the sheet below a rectangle given in window coordinates. */
    public void showAtRect(View anchor, Rect rect, PopupWindow.OnDismissListener onDismiss) {
        // With TOP|LEFT gravity the offsets are absolute, so the popup's top-left corner lands at
        // the rectangle's bottom-left. For example, a rect of (40, 100, 200, 160) places it at
        // (40, 160).
        createWindow(onDismiss).showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, rect.left, rect.bottom);
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    public void dismiss() {
        // Dismissing a window that was never created or is already closed does nothing.
        if (window != null) {
            window.dismiss();
        }
    }

    private PopupWindow createWindow(PopupWindow.OnDismissListener onDismiss) {
        // The window is full width and wraps the sheet's height. Passing true makes it focusable,
        // so it takes key input and can be closed with the back key.
        window = new PopupWindow(sheet, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set, fully transparent here, so the window draws nothing of its
        // own behind the sheet while touches outside it can still dismiss it.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(onDismiss);
        return window;
    }
}
