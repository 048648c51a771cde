package app.compat;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.view.MenuItem;

/**
 * Direct calls to MenuItem and Icon methods added in API 26. Callers must check the SDK level
 * first, because nothing here falls back.
 */
public abstract class MenuItemCompat {
    /**
     * The int is a modifier mask such as KeyEvent.META_CTRL_ON.
     */
    public static void setAlphabeticShortcut(MenuItem menuitem, char c, int i) {
        menuitem.setAlphabeticShortcut(c, i);
    }

    public static Icon createAdaptiveIcon(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    public static void setContentDescription(MenuItem menuitem, CharSequence charsequence) {
        menuitem.setContentDescription(charsequence);
    }

    public static void setIconTintList(MenuItem menuitem, ColorStateList colorstatelist) {
        menuitem.setIconTintList(colorstatelist);
    }

    public static void setIconTintMode(MenuItem menuitem, PorterDuff.Mode mode) {
        menuitem.setIconTintMode(mode);
    }

    public static void setNumericShortcut(MenuItem menuitem, char c, int i) {
        menuitem.setNumericShortcut(c, i);
    }

    public static void setTooltipText(MenuItem menuitem, CharSequence charsequence) {
        menuitem.setTooltipText(charsequence);
    }
}
