/*
 * Holds a native digest state set up for 256 bits at construction. digestFile passes the file's
 * absolute path down and returns the digest bytes, and finalize releases the state. No handle is
 * stored on the Java side; the native calls receive only this instance.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.nio.ByteBuffer;

public class SHA {

    public enum DigestType {
        SHA1(1),
        SHA224(224),
        SHA256(256),
        SHA384(384),
        SHA512(512);

        private DigestType(int digestBitSize) {
        }
    }

    private native byte[] nativeCalcByteArrayDigest(byte[] data);

    private native byte[] nativeCalcByteBufferDigest(ByteBuffer buffer);

    private native byte[] nativeCalcFdDigest(int fd);

    private native byte[] nativeCalcFileDigest(String path);

    private native void nativeCreateInstance(int bits);

    private native void nativeDestroyInstance();

    private native byte[] nativeFinalizeDigest();

    private native int nativeGetBlockSize();

    private native int nativeGetDigestSize();

    private native void nativeInitializeDigest();

    private native void nativeUpdateByteArrayDigest(byte[] data, int length);

    public SHA() {
        // 256 matches the SHA256 entry of DigestType. No other size is chosen here.
        nativeCreateInstance(256);
    }

    public final byte[] digestFile(File file) {
        return nativeCalcFileDigest(file.getAbsolutePath());
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance();
    }
}
