/*
 * Exposes an image API whose only registered method, resize, is run by ImageResizeMethod. The MIME
 * lists let it infer the output format, and the Format codes match the format argument and result
 * key.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Image extends ApiExecutor {
    public static final List jpegMimeTypes = Arrays.asList("image/jpeg", "image/jpg");
    public static final List pngMimeTypes = Collections.singletonList("image/png");

    public Image(Context context) {
        super(context);
        registerObjectArgs("resize", new ImageResizeMethod(this));
    }

    public enum Format {
        UNSPECIFIED(-1),
        JPEG(0),
        PNG(1);

        public final int code;

        private Format(int code) {
            this.code = code;
        }
    }
}
