// Small working replacement for the Badger library: puts a count badge on a menu item's icon.
package berlin.volders.badger;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public final class Badger {

    private Badger() {
    }

    /**
     * Returns the badge already on the item's icon, or wraps the icon in a new one.
     */
    public static CountBadge sett(MenuItem menuItem, CountBadge.Factory factory) {
        Drawable icon = menuItem.getIcon();
        if (icon instanceof CountBadge) {
            return (CountBadge) icon;
        }
        CountBadge badge = factory.createBadge(icon);
        menuItem.setIcon(badge);
        return badge;
    }
}
