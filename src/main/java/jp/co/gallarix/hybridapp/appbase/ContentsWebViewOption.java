/*
 * Turns a JSON "toolBar" object with optional "top" and "bottom" entries into two immutable
 * toolbar descriptions, and carries them across Android Parcels. Builder keeps one mutable ToolBar
 * per side. Builder.parse calls parseToolBar for each side that is present. parseToolBar validates
 * and copies that side's settings, then calls parseButton for each button entry, which appends to
 * the same side's button list. After that, ToolBar.build freezes each side into a
 * ContentsWebViewToolBar. A JSONException, NoSuchElementException or IllegalArgumentException
 * anywhere in that chain makes parse return null. The enum codes are the integers that the toolbar
 * and button classes write to and read back from Parcels.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsWebViewOption implements Parcelable {
    /**
     * Builder.parse always passes both bars, even when the JSON has no toolbar; in that case each
     * bar holds ToolBar's default values.
     */
    public final ContentsWebViewToolBar topBar, bottomBar;

    public ContentsWebViewOption(
            final ContentsWebViewToolBar topBar,
            final ContentsWebViewToolBar bottomBar)
    {
        this.topBar = topBar;
        this.bottomBar = bottomBar;
    }
    public ContentsWebViewOption(
            final Parcel parcel)
    {
        // Reads in the same order as writeToParcel writes (top, then bottom), so the two methods
        // must change together.
        this.topBar = parcel.readTypedObject(ContentsWebViewToolBar.CREATOR);
        this.bottomBar = parcel.readTypedObject(ContentsWebViewToolBar.CREATOR);
    }

    @Override
    public final int describeContents() {
        return 0;
    }
    @Override
    public final void writeToParcel(
            final Parcel out,
            final int flags)
    {
        out.writeTypedObject(this.topBar, flags);
        out.writeTypedObject(this.bottomBar, flags);
    }

    public static final Creator<ContentsWebViewOption> CREATOR = new Creator<ContentsWebViewOption>() {
        @Override
        public final ContentsWebViewOption createFromParcel(final Parcel parcel) {
            return new ContentsWebViewOption(parcel);
        }

        @Override
        public final ContentsWebViewOption[] newArray(final int size) {
            return new ContentsWebViewOption[size];
        }
    };

    /**
     * The codes are the Parcel form of the type; ContentsWebViewToolBarButton's Parcel constructor
     * maps them back with its own switch, so a changed or added code needs that switch changed
     * too.
     */
    public static enum ToolBarButtonType {
        CLOSE(0), BACK(1), FORWARD(2), RELOAD(3), SHARE(4);
        public final int code;

        ToolBarButtonType(final int code) {
            this.code = code;
        }
    }

    /**
     * The codes are what ContentsWebViewToolBar writes to a Parcel; its Parcel constructor maps 0
     * to 4 back by hand, so the two must stay in step.
     */
    public static enum ToolBarButtonAlignment {
        LEFT(0), CENTER(1), RIGHT(2), SPACE_BETWEEN(3), SPACE_AROUND(4);
        public final int code;

        ToolBarButtonAlignment(final int code) {
            this.code = code;
        }
    }

    /**
     * As with alignment, ContentsWebViewToolBar's Parcel constructor decodes these codes with a
     * matching switch.
     */
    public static enum ToolBarTextTruncate {
        NONE(0), START(1), END(2), MIDDLE(3);
        public final int code;

        ToolBarTextTruncate(final int code) {
            this.code = code;
        }
    }

    /**
     * Mutable accumulator for one side of the bar. parseToolBar overwrites its fields and
     * parseButton appends buttons. Because truncate and alignment start non-null, build never
     * hands a null enum to the toolbar's writeToParcel, which reads their codes.
     */
    public static class ToolBar {
        /**
         * 0 means no size was set, because parseToolBar stores only positive sizes.
         */
        public float textSize = 0.0f;
        public int textColor = 0;
        public int maxLines = 0;
        public ToolBarTextTruncate truncate = ToolBarTextTruncate.NONE;
        /**
         * Replaced as a whole whenever a toolbar entry gives "backgroundColor"; otherwise it keeps
         * earlier values.
         */
        public final Vector<Integer> backgroundColors = new Vector<Integer>();
        public ToolBarButtonAlignment alignment = ToolBarButtonAlignment.LEFT;
        /**
         * Only ever appended to, so buttons from several parseButton calls, or from repeated parse
         * calls on one Builder, add up.
         */
        public final Vector<ContentsWebViewToolBarButton> buttons = new Vector<ContentsWebViewToolBarButton>();

        /**
         * Unboxes the colours into an int array and copies the buttons into an array of exact
         * size. Empty lists give zero-length arrays, never null, so the toolbar's Parcel
         * constructor, which rejects null arrays, can read the result back.
         */
        public final ContentsWebViewToolBar build() {
            final int bg[] = new int[this.backgroundColors.size()];
            for (int i = 0, sz = bg.length; i < sz; i++) {
                bg[i] = this.backgroundColors.get(i);
            }
            return new ContentsWebViewToolBar(
                    this.alignment,
                    this.textSize,
                    this.textColor,
                    this.maxLines,
                    this.truncate,
                    bg,
                    this.buttons.toArray(
                            new ContentsWebViewToolBarButton[ this.buttons.size() ]));
        }
    }

    /**
     * Holds state across calls: reusing one Builder keeps earlier settings and buttons, and a
     * failed parse leaves whatever was applied before the failure.
     */
    public static class Builder {
        public final ToolBar top = new ToolBar(), bottom = new ToolBar();

        /**
         * True only when ContentsManager resolves the path under its CONTENTS root to a non-null
         * File and that file exists on disk.
         */
        public static boolean hasLocalFile(
                final Context context,
                final String path)
        {
            final File file = ContentsManager.InstanceHolder.INSTANCE.resolveFile(
                    context, path, ContentsManager.LocalDirectoryRoot.CONTENTS);
            return (null != file) && file.exists();
        }

        /**
         * Reads one button object and appends it to the top or bottom bar. Only "type" is
         * required; the image paths must each name an existing local file, and "url" may be a
         * string or an array of strings.
         */
        public final void parseButton(
                final Context context,
                final JSONObject orig,
                final boolean top)
            throws JSONException
        {
            final ToolBarButtonType type;
            // "type" is required; a missing value throws NoSuchElementException
            switch ((String) JSONUtilities.getOptionalStringOption("type", orig).get()) {
            case "CLOSE":
                type = ToolBarButtonType.CLOSE;
                break;
            case "BACK":
                type = ToolBarButtonType.BACK;
                break;
            case "FORWARD":
                type = ToolBarButtonType.FORWARD;
                break;
            case "RELOAD":
                type = ToolBarButtonType.RELOAD;
                break;
            case "SHARE":
                type = ToolBarButtonType.SHARE;
                break;
            // Matching is exact and case-sensitive, so "close" or an unknown name rejects the
            // button.
            default:
                throw new IllegalArgumentException();
            }
            // Adding the int to 0.0f widens it to float; for example "width": 44 gives 44.0f, and
            // a missing key gives 0.0f.
            final float width = 0.0E0f
                    + ((PresentOption<Integer>) JSONUtilities.getIntOrDefault(orig, "width", 0)).value;
            final float height = 0.0E0f
                    + ((PresentOption<Integer>) JSONUtilities.getIntOrDefault(orig, "height", 0)).value;
            // Each image path is null when its key is absent, and absent images skip the file
            // check below.
            final String active =
                    ((OptionBase<String>) JSONUtilities.getOptionalStringOption("active", orig)).getOrNull();
            final String pressed =
                    ((OptionBase<String>) JSONUtilities.getOptionalStringOption("pressed", orig)).getOrNull();
            final String disabled =
                    ((OptionBase<String>) JSONUtilities.getOptionalStringOption("disabled", orig)).getOrNull();
            // A single string becomes a one-element array ("a" gives ["a"]), an all-string array
            // is copied in order, and no "url" leaves null. A number, an object, or an array
            // holding any non-string is rejected.
            final String[] url;
            {
                final Object optUrl = orig.opt("url");
                if (null != optUrl) {
                    if (optUrl instanceof String) {
                        url = new String [] { (String)optUrl };
                    } else if (optUrl instanceof JSONArray) {
                        final JSONArray optUrlArray = (JSONArray)optUrl;
                        if ( ! JSONUtilities.allElementsOfType(optUrlArray, String.class)) {
                            throw new IllegalArgumentException();
                        }
                        url = new String [optUrlArray.length()];
                        for (int i = 0, nOpt = url.length; i < nOpt; i++) {
                            url[i] = optUrlArray.getString(i);
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                } else {
                    url = null;
                }
            }
            // Because && binds tighter than ||, each line tests one image: it must be either
            // absent or present on disk, otherwise the button fails.
            if (
                    (null != active) && ! Builder.hasLocalFile(context, active)
                    || (null != pressed) && ! Builder.hasLocalFile(context, pressed)
                    || (null != disabled) && ! Builder.hasLocalFile(context, disabled))
            {
                throw new IllegalArgumentException();
            }
            if (top) {
                // The constructor takes disabled before pressed, which is the reverse of the order
                // in which they are read above.
                this.top.buttons.add(new ContentsWebViewToolBarButton(
                        type, width, height, active, disabled, pressed, url));
            } else {
                this.bottom.buttons.add(new ContentsWebViewToolBarButton(
                        type, width, height, active, disabled, pressed, url));
            }
        }

        /**
         * Validates every scalar setting before touching the chosen bar, so a bad colour, truncate
         * or alignment changes nothing. Buttons are parsed last, so a failing button leaves this
         * bar's settings and any earlier buttons already applied.
         */
        public final void parseToolBar(
                final Context context,
                final JSONObject orig,
                final boolean top)
            throws JSONException
        {
            // -1.0 marks "not given"; any value of zero or below later leaves the bar's existing
            // text size unchanged.
            final double textSize =
                    ((PresentOption<Double>) JSONUtilities.getDoubleOrDefault(orig, "textSize", -1.0)).value;
            final String textColorString =
                    ((OptionBase<String>) JSONUtilities.getOptionalStringOption("textColor", orig)).getOrNull();
            final int textColor;
            if (null != textColorString) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot read,
                // and Builder.parse turns that into a null result.
                textColor = Color.parseColor(textColorString);
            } else {
                // An absent colour still yields 0, and because textColor is assigned
                // unconditionally below, 0 replaces any earlier colour.
                textColor = 0;
            }
            final int maxLines =
                    ((PresentOption<Integer>) JSONUtilities.getIntOrDefault(orig, "textMaxLines", 0)).value;
            // A missing key gives 0; only negative counts are rejected.
            if (maxLines < 0) {
                throw new IllegalArgumentException();
            }
            final String truncateString =
                    ((OptionBase<String>) JSONUtilities.getOptionalStringOption("textTruncate", orig)).getOrNull();
            final ToolBarTextTruncate truncate;
            if (null != truncateString) {
                switch (truncateString) {
                case "START":
                    truncate = ToolBarTextTruncate.START;
                    break;
                case "END":
                    truncate = ToolBarTextTruncate.END;
                    break;
                case "MIDDLE":
                    truncate = ToolBarTextTruncate.MIDDLE;
                    break;
                case "NONE":
                    truncate = ToolBarTextTruncate.NONE;
                    break;
                default:
                    throw new IllegalArgumentException();
                }
            } else {
                // null means "keep the bar's current truncate" and is never stored.
                truncate = null;
            }
            final String buttonAlignmentString =
                    ((OptionBase<String>) JSONUtilities.getOptionalStringOption("buttonAlignment", orig)).getOrNull();
            final ToolBarButtonAlignment buttonAlignment;
            if (null != buttonAlignmentString) {
                switch (buttonAlignmentString) {
                case "LEFT":
                    buttonAlignment = ToolBarButtonAlignment.LEFT;
                    break;
                case "CENTER":
                    buttonAlignment = ToolBarButtonAlignment.CENTER;
                    break;
                case "RIGHT":
                    buttonAlignment = ToolBarButtonAlignment.RIGHT;
                    break;
                case "SPACE_BETWEEN":
                    buttonAlignment = ToolBarButtonAlignment.SPACE_BETWEEN;
                    break;
                case "SPACE_AROUND":
                    buttonAlignment = ToolBarButtonAlignment.SPACE_AROUND;
                    break;
                default:
                    throw new IllegalArgumentException();
                }

                // with a text size given, only LEFT or RIGHT alignment is allowed
                if ( (0.0 < textSize) &&
                        (   (buttonAlignment != ToolBarButtonAlignment.LEFT) &&
                            (buttonAlignment != ToolBarButtonAlignment.RIGHT)) )
                {
                    throw new IllegalArgumentException();
                }
            } else {
                buttonAlignment = null;
            }
            // A single colour string gives one entry, an array of strings gives one entry per
            // element in order, and no key gives null so the bar's colours stay as they were.
            final int bg[];
            {
                final Object backgroundColorOptObj = orig.opt("backgroundColor");
                if (null != backgroundColorOptObj) {
                    if (backgroundColorOptObj instanceof String) {
                        bg = new int [] {
                                Color.parseColor((String)backgroundColorOptObj) };
                    } else if (backgroundColorOptObj instanceof JSONArray) {
                        final JSONArray backgroundColorOpt = (JSONArray)backgroundColorOptObj;
                        if ( ! JSONUtilities.allElementsOfType(
                                backgroundColorOpt, String.class)) {
                            throw new IllegalArgumentException();
                        }
                        final String colorStrings[] =
                                JSONUtilities.toStringArray(backgroundColorOpt);
                        // Any null from toStringArray is treated as malformed input.
                        if (null == colorStrings) {
                            throw new IllegalArgumentException();
                        } else {
                            bg = new int[colorStrings.length];
                            for (int i = 0; i < bg.length; i++) {
                                bg[i] = Color.parseColor(colorStrings[i]);
                            }
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                } else {
                    bg = null;
                }
            }

            // Only the side chosen by "top" is written; the other side is untouched.
            final ToolBar bar = (top ? this.top : this.bottom);
            if (0.0 < textSize) {
                bar.textSize = (float)textSize;
            }
            // Unlike the optional settings, textColor and maxLines always overwrite the bar, using
            // 0 when absent.
            bar.textColor = textColor;
            bar.maxLines = maxLines;
            if (null != truncate) {
                bar.truncate = truncate;
            }
            if (null != buttonAlignment) {
                bar.alignment = buttonAlignment;
            }
            if (null != bg) {
                // Clearing first makes the new list replace the old one; an empty JSON array
                // therefore leaves the bar with no colours.
                bar.backgroundColors.clear();
                for (final int c : bg) {
                    bar.backgroundColors.add(c);
                }
            }

            // "buttons" may be one object or an array of objects. An array containing anything
            // else is rejected before any of its buttons is added.
            final Object buttonsObj = orig.opt("buttons");
            if (null != buttonsObj) {
                if (buttonsObj instanceof JSONObject) {
                    this.parseButton(context, (JSONObject)buttonsObj, top);
                } else if (buttonsObj instanceof JSONArray) {
                    final JSONArray buttonsOpt = (JSONArray)buttonsObj;
                    if ( ! JSONUtilities.allElementsOfType(buttonsOpt, JSONObject.class)) {
                        throw new IllegalArgumentException();
                    }
                    for (int i=0, nOpt = buttonsOpt.length(); i < nOpt; i++) {
                        this.parseButton(context, buttonsOpt.getJSONObject(i), top);
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }
        }

        // returns null when the option is malformed
        public final ContentsWebViewOption parse(
                final Context context,
                final JSONObject json)
        {
            try {
                // A missing "toolBar", "top" or "bottom" is not an error: the corresponding bar
                // simply keeps its defaults.
                final JSONObject orig =
                        ((OptionBase<JSONObject>) JSONUtilities.getObjectOption("toolBar", json)).getOrNull();
                if (null != orig) {
                    final JSONObject topOrig =
                            ((OptionBase<JSONObject>) JSONUtilities.getObjectOption("top", orig)).getOrNull();
                    if (null != topOrig) {
                        this.parseToolBar(context, topOrig, true);
                    }

                    final JSONObject bottomOrig =
                            ((OptionBase<JSONObject>) JSONUtilities.getObjectOption("bottom", orig)).getOrNull();
                    if (null != bottomOrig) {
                        this.parseToolBar(context, bottomOrig, false);
                    }
                }
            } catch (final JSONException | NoSuchElementException | IllegalArgumentException e)
            {
                // No option is returned, but settings applied before the failure stay in this
                // Builder.
                return null;
            }
            // Reached even when "toolBar" is absent, so such input yields an option with two
            // default bars rather than null.
            return new ContentsWebViewOption(
                    this.top.build(),
                    this.bottom.build());
        }
    }
}
