/*
 * Resizes an image given as a resolved file path or as Base64 data, applies its EXIF orientation,
 * and either writes JPEG or PNG to an output path or returns the encoded image as Base64. invoke
 * validates the arguments and decodes bounds only, to learn size and MIME type. It then derives
 * the target size and a power-of-two sample size, decodes again at that sample size, scales and
 * orients with one Matrix, and compresses. Failures end in owner.sendError with a numeric code;
 * success sends one result map.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.NoSuchElementException;

import androidx.exifinterface.media.ExifInterface;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageResizeMethod implements ApiExecutor.ObjectArgsMethod {

    public final Image owner;

    public ImageResizeMethod(Image image) {
        this.owner = image;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        Context context = owner.context;
        String inputPath;
        String outputPath;
        String data;
        int width;
        int height;
        int quality;
        int formatCode;
        try {
            // Missing options give null paths and data, width and height 0, quality 80 and format
            // -1. Either caught exception ends the call with error 1.
            inputPath = (String) JSONUtilities.getOptionalStringOption("inputPath", args).getOrNull();
            outputPath = (String) JSONUtilities.getOptionalStringOption("outputPath", args).getOrNull();
            data = (String) JSONUtilities.getOptionalStringOption("data", args).getOrNull();
            width = (Integer) JSONUtilities.getIntOrDefault(args, "width", 0).get();
            height = (Integer) JSONUtilities.getIntOrDefault(args, "height", 0).get();
            quality = (Integer) JSONUtilities.getIntOrDefault(args, "quality", 80).get();
            formatCode = (Integer) JSONUtilities.getIntOrDefault(args, "format", -1).get();
        } catch (JSONException | NoSuchElementException e) {
            owner.sendError(1, callbackId);
            return;
        }
        // Zero width or height means it is derived later; quality must be 1 to 100.
        if (width < 0 || height < 0 || quality <= 0 || quality > 100) {
            owner.sendError(1, callbackId);
            return;
        }
        Image.Format format;
        // Only -1, 0 and 1 are accepted, matching the Image.Format codes.
        switch (formatCode) {
            case -1:
                format = Image.Format.UNSPECIFIED;
                break;
            case 0:
                format = Image.Format.JPEG;
                break;
            case 1:
                format = Image.Format.PNG;
                break;
            default:
                owner.sendError(1, callbackId);
                return;
        }

        ContentsManager manager = ContentsManager.getInstance();
        File inputFile = null;
        if (inputPath != null) {
            // An unresolvable path gives error 1, a missing file 1001, and a directory or other
            // non-file 1000.
            inputFile = manager.resolveFile(context, inputPath, null);
            if (inputFile == null) {
                owner.sendError(1, callbackId);
                return;
            }
            if (!inputFile.exists()) {
                owner.sendError(1001, callbackId);
                return;
            }
            if (!inputFile.isFile()) {
                owner.sendError(1000, callbackId);
                return;
            }
        }
        File outputFile = null;
        if (outputPath != null) {
            outputFile = manager.resolveFile(context, outputPath, null);
            if (outputFile == null) {
                owner.sendError(1, callbackId);
                return;
            }
        }
        // File.equals compares the resolved paths, so writing over the input file is refused with
        // error 1.
        if (outputFile != null && outputFile.equals(inputFile)) {
            owner.sendError(1, callbackId);
            return;
        }
        byte[] bytes = null;
        // When both an input path and data are given, the file is what gets decoded below; these
        // bytes are only validated.
        if (data != null) {
            try {
                bytes = Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                // invalid Base64 leaves bytes null and is reported below
            }
            if (bytes == null) {
                owner.sendError(1, callbackId);
                return;
            }
        }

        Bitmap resized;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, this first decode returns no bitmap and only fills
            // outWidth, outHeight and outMimeType.
            options.inJustDecodeBounds = true;
            Matrix matrix = new Matrix();
            ExifInterface exif;
            Bitmap source;
            if (inputFile != null) {
                source = BitmapFactory.decodeFile(inputFile.getPath(), options);
                exif = new ExifInterface(inputFile);
            } else {
                // Reached when neither an input path nor data was given.
                if (bytes == null) {
                    owner.sendError(1, callbackId);
                    return;
                }
                source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
                    exif = new ExifInterface(stream);
                }
            }
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            String outMimeType = options.outMimeType;
            // without an explicit format, keep the format of the source image
            if (format == Image.Format.UNSPECIFIED) {
                if (Image.jpegMimeTypes.contains(outMimeType)) {
                    format = Image.Format.JPEG;
                } else {
                    if (!Image.pngMimeTypes.contains(outMimeType)) {
                        owner.sendError(1000, callbackId);
                        return;
                    }
                    format = Image.Format.PNG;
                }
            }

            // A missing or non-numeric orientation becomes 0, which the default branch treats as
            // no transform.
            String orientationAttribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation;
            if (orientationAttribute != null) {
                try {
                    orientation = Integer.parseInt(orientationAttribute);
                } catch (NumberFormatException e) {
                    orientation = 0;
                }
            } else {
                orientation = 0;
            }
            // apply the EXIF orientation; 5 to 8 swap width and height
            boolean swapsAxes;
            switch (orientation) {
                case 2:
                    matrix.postScale(-1.0F, 1.0F);
                    swapsAxes = false;
                    break;
                case 3:
                    matrix.postRotate(180.0F);
                    swapsAxes = false;
                    break;
                case 4:
                    matrix.postScale(1.0F, -1.0F);
                    swapsAxes = false;
                    break;
                case 5:
                    matrix.postRotate(90.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    swapsAxes = true;
                    break;
                case 6:
                    // Orientation 6 turns the stored image a quarter turn clockwise, so a stored
                    // 4000x3000 image is shown as 3000x4000.
                    matrix.postRotate(90.0F);
                    swapsAxes = true;
                    break;
                case 7:
                    matrix.postRotate(-90.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    swapsAxes = true;
                    break;
                case 8:
                    matrix.postRotate(-90.0F);
                    swapsAxes = true;
                    break;
                default:
                    swapsAxes = false;
                    break;
            }
            // Source dimensions are taken as displayed after orientation, so the requested width
            // and height refer to the upright image; in the example above they are 3000 by 4000.
            int sourceWidth = swapsAxes ? outHeight : outWidth;
            int sourceHeight = swapsAxes ? outWidth : outHeight;
            // a missing dimension follows the source aspect ratio
            if (width > 0 && height == 0) {
                // With width 800 and a displayed 3000x4000 source, height becomes 800*4000/3000 =
                // 1066.67, truncated to 1066.
                height = (int) ((float) width * sourceHeight / sourceWidth);
            } else if (width == 0 && height > 0) {
                width = (int) ((float) height * sourceWidth / sourceHeight);
            } else {
                // Both zero keeps the source size; both positive keeps both as given, without
                // preserving the aspect ratio.
                if (width <= 0) {
                    width = sourceWidth;
                }
                if (height <= 0) {
                    height = sourceHeight;
                }
            }
            // Maps the request back to the stored axes the decoder works in; the example gives
            // 1066 wide by 800 high.
            int targetWidth = swapsAxes ? height : width;
            int targetHeight = swapsAxes ? width : height;
            // largest power of two that keeps the decoded image at least as large as the target
            int sampleSize;
            // No downsampling when the stored image already fits within the target.
            if (outHeight <= targetHeight && outWidth <= targetWidth) {
                sampleSize = 1;
            } else {
                int halfHeight = outHeight / 2;
                int halfWidth = outWidth / 2;
                // For 4000x3000 against 1066x800 the halves are 2000 and 1500. Size 1 passes, then
                // size 2 fails since 750 < 800, so sampleSize is 2 and the decode is 2000x1500.
                for (sampleSize = 1; halfHeight / sampleSize >= targetHeight && halfWidth / sampleSize >= targetWidth; sampleSize *= 2) {
                }
            }
            options.inJustDecodeBounds = false;
            // This second decode yields the real bitmap, and options.outWidth and outHeight now
            // hold the sampled size used below.
            options.inSampleSize = sampleSize;
            if (inputFile != null) {
                source = BitmapFactory.decodeFile(inputFile.getPath(), options);
            } else if (bytes != null) {
                source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            // The scale is applied after the orientation, so when the axes swap, output width is
            // divided by the decoded height: 800/1500 and 1066/2000, both about 0.533.
            matrix.postScale((float) width / (swapsAxes ? options.outHeight : options.outWidth),
                    (float) height / (swapsAxes ? options.outWidth : options.outHeight));
            // Filtering is on, so scaled pixels are interpolated; the new bitmap's size follows
            // from the matrix applied to the whole decoded area.
            resized = Bitmap.createBitmap(source, 0, 0, options.outWidth, options.outHeight, matrix, true);
        } catch (IllegalArgumentException | IOException e) {
            owner.sendError(1, callbackId);
            return;
        }

        // PNG is lossless, so quality only affects JPEG output.
        Bitmap.CompressFormat compressFormat = format == Image.Format.JPEG ? Bitmap.CompressFormat.JPEG
                : Bitmap.CompressFormat.PNG;
        HashMap result = new HashMap();
        // without an output path the image is returned as Base64 data
        try (ByteArrayOutputStream buffer = outputFile == null ? new ByteArrayOutputStream() : null;
             Base64OutputStream base64 = buffer != null ? new Base64OutputStream(buffer, Base64.NO_WRAP) : null;
             FileOutputStream fileStream = outputFile != null ? new FileOutputStream(outputFile) : null;
             OutputStream out = fileStream == null ? base64 : fileStream) {
            resized.compress(compressFormat, quality, out);
            out.flush();
            // Width and height come from the bitmap actually produced, not from the request.
            result.put("format", format.code);
            result.put("width", resized.getWidth());
            result.put("height", resized.getHeight());
            if (outputPath != null) {
                result.put("path", outputPath);
            } else if (buffer != null) {
                // closing writes the final Base64 block and padding
                base64.close();
                // Base64 output is ASCII, so decoding the bytes as UTF-8 gives the text unchanged.
                result.put("data", new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            owner.sendError(1002, callbackId);
            return;
        } finally {
            // Runs on success and on write failure alike, freeing the bitmap's pixel memory once
            // compression is done.
            resized.recycle();
        }
        // Reached only when no error was sent above.
        owner.dispatchEvent(callbackId, result);
    }
}
