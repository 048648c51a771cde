package app.compat;

import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.PrecomputedText;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Direct calls to platform methods from API 28. Callers must check the SDK level first, because
 * nothing here falls back.
 */
public abstract class ApiHelper {

    /**
     * Messages on the returned Handler are asynchronous, so synchronization barriers such as those
     * used for frame drawing do not hold them back.
     */
    public static Handler createAsyncHandler(Looper looper) {
        return Handler.createAsync(looper);
    }

    /**
     * obj must be an Icon, or a ClassCastException is thrown. getResId() applies only to resource
     * icons, and other types throw IllegalStateException.
     */
    public static int getIconResId(Object obj) {
        return ((Icon) obj).getResId();
    }

    public static String getIconResPackage(Object obj) {
        return ((Icon) obj).getResPackage();
    }

    public static String[] getDigitStrings(DecimalFormatSymbols decimalformatsymbols) {
        return decimalformatsymbols.getDigitStrings();
    }

    /**
     * Returns one of the Icon.TYPE_* constants. Check it before calling getResId, getResPackage or
     * getUri.
     */
    public static int getIconType(Object obj) {
        return ((Icon) obj).getType();
    }

    public static Uri getIconUri(Object obj) {
        return ((Icon) obj).getUri();
    }

    public static boolean isLocationEnabled(LocationManager locationmanager) {
        return locationmanager.isLocationEnabled();
    }

    public static PrecomputedText.Params getTextMetricsParams(AppCompatTextView textView) {
        return textView.getTextMetricsParams();
    }

    public static void setFirstBaselineToTopHeight(TextView textview, int i) {
        textview.setFirstBaselineToTopHeight(i);
    }

    /**
     * Insets are in pixels and are zero on sides the cutout does not touch.
     */
    public static int getSafeInsetBottom(DisplayCutout displaycutout) {
        return displaycutout.getSafeInsetBottom();
    }
    public static int getSafeInsetLeft(DisplayCutout displaycutout) {
        return displaycutout.getSafeInsetLeft();
    }
    public static int getSafeInsetRight(DisplayCutout displaycutout) {
        return displaycutout.getSafeInsetRight();
    }
    public static int getSafeInsetTop(DisplayCutout displaycutout) {
        return displaycutout.getSafeInsetTop();
    }

    public static boolean shouldShowMenuShortcutsWhenKeyboardPresent(ViewConfiguration viewconfiguration) {
        return viewconfiguration.shouldShowMenuShortcutsWhenKeyboardPresent();
    }
    /**
     * The value is in pixels, already scaled for display density.
     */
    public static int getScaledHoverSlop(ViewConfiguration viewconfiguration) {
        return viewconfiguration.getScaledHoverSlop();
    }
}
