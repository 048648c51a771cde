/*
 * An immutable description of one toolbar button: its type, size, three optional image paths and
 * optional URLs. It is created by ContentsWebViewOption.Builder.parseButton and carried through
 * Parcels inside ContentsWebViewToolBar. writeToParcel writes the fields in declaration order,
 * starting with the type's integer code, and the Parcel constructor reads them back in that same
 * order.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

class ContentsWebViewToolBarButton implements Parcelable {
    public final ContentsWebViewOption.ToolBarButtonType type;
    public final float width, height;
    /**
     * Any of these may be null when the JSON omitted the image; Parcel's writeString and
     * readString carry null through unchanged.
     */
    public final String activeImage, disabledImage, pressedImage;
    /**
     * null when no "url" was given. It is kept by reference, and writeStringArray and
     * createStringArray carry null through as null.
     */
    public final String urls[];

    public ContentsWebViewToolBarButton(
            final ContentsWebViewOption.ToolBarButtonType type,
            final float width,
            final float height,
            final String activeImage,
            final String disabledImage,
            final String pressedImage,
            final String urls[])
    {
        this.type = type;
        this.width = width;
        this.height = height;
        this.activeImage = activeImage;
        this.disabledImage = disabledImage;
        this.pressedImage = pressedImage;
        this.urls = urls;
    }

    public ContentsWebViewToolBarButton(
            final Parcel parcel)
    {
        // Maps ToolBarButtonType.code back to the constant; the cases must match those codes, and
        // an unknown value is rejected.
        switch (parcel.readInt()) {
        case 0:
            this.type = ContentsWebViewOption.ToolBarButtonType.CLOSE;
            break;
        case 1:
            this.type = ContentsWebViewOption.ToolBarButtonType.BACK;
            break;
        case 2:
            this.type = ContentsWebViewOption.ToolBarButtonType.FORWARD;
            break;
        case 3:
            this.type = ContentsWebViewOption.ToolBarButtonType.RELOAD;
            break;
        case 4:
            this.type = ContentsWebViewOption.ToolBarButtonType.SHARE;
            break;
        default:
            throw new IllegalArgumentException();
        }
        this.width = parcel.readFloat();
        this.height = parcel.readFloat();
        this.activeImage = parcel.readString();
        this.disabledImage = parcel.readString();
        this.pressedImage = parcel.readString();
        this.urls = parcel.createStringArray();
    }

    @Override
    public final int describeContents() {
        return 0;
    }
    @Override
    public final void writeToParcel(
            final Parcel out,
            @SuppressWarnings("unused") final int flags)
    {
        out.writeInt(this.type.code);
        out.writeFloat(this.width);
        out.writeFloat(this.height);
        out.writeString(this.activeImage);
        out.writeString(this.disabledImage);
        out.writeString(this.pressedImage);
        out.writeStringArray(this.urls);
    }

    public static final Creator<ContentsWebViewToolBarButton> CREATOR =
            new Creator<ContentsWebViewToolBarButton>() {
        @Override
        public final ContentsWebViewToolBarButton createFromParcel(final Parcel parcel) {
            return new ContentsWebViewToolBarButton(parcel);
        }
        @Override
        public final ContentsWebViewToolBarButton[] newArray(final int size) {
            return new ContentsWebViewToolBarButton[size];
        }
    };
}
