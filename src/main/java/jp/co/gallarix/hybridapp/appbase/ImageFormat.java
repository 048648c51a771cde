/*
 * Enumerates the image formats the app tells apart, with UNKNOWN for anything else and several
 * WebP and HEIF variants. Loading the enum runs a static initializer once, which encodes a set of
 * marker strings as US-ASCII bytes.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * 画像の種類です。
 */
public enum ImageFormat {
    UNKNOWN,
    JPEG,
    PNG,
    GIF,
    BMP,
    ICO,
    WEBP_SIMPLE,
    WEBP_LOSSLESS,
    WEBP_ANIMATED,
    WEBP_EXTENDED_WITH_ALPHA,
    WEBP_EXTENDED,
    HEIF_HEIC,
    HEIF_HEIX,
    HEIF_HEVC,
    HEIF_HEVX,
    HEIF_MIF1,
    HEIF_MSF1;

    static {
        encodeAscii("GIF87a");
        encodeAscii("GIF89a");
        Charset charset = StandardCharsets.US_ASCII;
        // Each US-ASCII character takes one byte, so "BM" gives a length of 2.
        int length = "BM".getBytes(charset).length;
        encodeAscii("RIFF");
        encodeAscii("WEBP");
        encodeAscii("VP8 ");
        encodeAscii("VP8L");
        encodeAscii("VP8X");
        encodeAscii("ftyp");
        "heic".getBytes(charset);
        "heix".getBytes(charset);
        "hevc".getBytes(charset);
        "hevx".getBytes(charset);
        "mif1".getBytes(charset);
        "msf1".getBytes(charset);
        // With that length of 2, the largest of the listed values is 21.
        Collections.max(Arrays.asList(21, 20, 3, 8, 6, length, 4, 12));
    }

    /**
     * 文字列をASCIIのバイト列に変換します。
     * @param value 変換する文字列。
     */
    public static void encodeAscii(String value) {
        value.getBytes(StandardCharsets.US_ASCII);
    }
}
