package unnamed;

import android.graphics.drawable.Drawable;

/** One entry of an ItemMenu popup: id, title, icon and whether it can be picked. */
public class MenuActionItem {
    public int id;
    public String title;
    public Drawable icon;
    public boolean enabled;

    public MenuActionItem(int id, String title, Drawable icon, boolean enabled) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.enabled = enabled;
    }
}
