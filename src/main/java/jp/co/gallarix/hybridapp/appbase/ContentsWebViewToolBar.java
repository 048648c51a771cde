/*
 * An immutable description of one toolbar, produced by ContentsWebViewOption.ToolBar.build and
 * sent through Parcels inside ContentsWebViewOption. writeToParcel writes the fields in
 * declaration order, with enums as their integer codes. The Parcel constructor reads them back in
 * that same order, so the two must change together. An unknown enum code stops reading with
 * IllegalArgumentException, and a null array stops it with NullPointerException.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

class ContentsWebViewToolBar implements Parcelable {
    public final ContentsWebViewOption.ToolBarButtonAlignment
            alignment;
    public final float textSize;
    public final int textColor;
    public final int maxLines;
    public final ContentsWebViewOption.ToolBarTextTruncate
            truncate;
    /**
     * The constructor stores the given arrays by reference, so later changes to them show through
     * here.
     */
    public final int backgroundColors[];
    public final ContentsWebViewToolBarButton buttons[];

    public ContentsWebViewToolBar(
            final ContentsWebViewOption.ToolBarButtonAlignment alignment,
            final float textSize,
            final int textColor,
            final int maxLines,
            final ContentsWebViewOption.ToolBarTextTruncate truncate,
            final int backgroundColors[],
            final ContentsWebViewToolBarButton buttons[])
    {
        this.alignment = alignment;
        this.textSize = textSize;
        this.textColor = textColor;
        this.maxLines = maxLines;
        this.truncate = truncate;
        this.backgroundColors = backgroundColors;
        this.buttons = buttons;
    }

    public ContentsWebViewToolBar(
            final Parcel parcel)
    {
        // Decodes the integer from ToolBarButtonAlignment.code; the cases must match those codes,
        // and anything outside 0 to 4 is rejected.
        switch (parcel.readInt()) {
        case 0:
            this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.LEFT;
            break;
        case 1:
            this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.CENTER;
            break;
        case 2:
            this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.RIGHT;
            break;
        case 3:
            this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.SPACE_BETWEEN;
            break;
        case 4:
            this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.SPACE_AROUND;
            break;
        default:
            throw new IllegalArgumentException();
        }
        this.textSize = parcel.readFloat();
        this.textColor = parcel.readInt();
        this.maxLines= parcel.readInt();
        // Decodes ToolBarTextTruncate.code; only 0 to 3 are accepted.
        switch (parcel.readInt()) {
        case 0:
            this.truncate = ContentsWebViewOption.ToolBarTextTruncate.NONE;
            break;
        case 1:
            this.truncate = ContentsWebViewOption.ToolBarTextTruncate.START;
            break;
        case 2:
            this.truncate = ContentsWebViewOption.ToolBarTextTruncate.END;
            break;
        case 3:
            this.truncate = ContentsWebViewOption.ToolBarTextTruncate.MIDDLE;
            break;
        default:
            throw new IllegalArgumentException();
        }
        // build always supplies non-null arrays, so a null here means the Parcel did not come from
        // this writer.
        this.backgroundColors = Objects.requireNonNull(parcel.createIntArray());
        this.buttons = Objects.requireNonNull(
                parcel.createTypedArray(ContentsWebViewToolBarButton.CREATOR));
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
        // alignment and truncate must be non-null here, because their codes are read directly.
        out.writeInt(this.alignment.code);
        out.writeFloat(this.textSize);
        out.writeInt(this.textColor);
        out.writeInt(this.maxLines);
        out.writeInt(this.truncate.code);
        out.writeIntArray(this.backgroundColors);
        out.writeTypedArray(this.buttons, flags);
    }

    public static final Creator<ContentsWebViewToolBar> CREATOR = new Creator<ContentsWebViewToolBar>() {
        @Override
        public final ContentsWebViewToolBar createFromParcel(final Parcel parcel) {
            return new ContentsWebViewToolBar(parcel);
        }

        @Override
        public final ContentsWebViewToolBar[] newArray(final int size) {
            return new ContentsWebViewToolBar[size];
        }
    };
}
