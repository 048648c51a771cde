/*
 * Java side of a native key-value store that is reached through a long handle. open creates the
 * store from a name and Options, and put, get, delete and their byte forms pass the handle and key
 * bytes down. iterator wraps a separate native iterator handle in LevelDBIterator, and keys and
 * keyStrings collect the entry keys from it into lists. close and finalize both hand the store
 * handle back, and each iterator releases its own handle in its finalize.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LevelDB implements AutoCloseable {
    public long handle;

    /**
     * As an inner class it holds LevelDB.this, so the store stays reachable while an iterator is.
     * Its calls go through the outer instance's native methods with the iterator handle.
     */
    public class LevelDBIterator implements Iterator {
        public final long handle;

        public LevelDBIterator(long handle) {
            this.handle = handle;
        }

        @Override
        public final void finalize() {
            LevelDB.destroyIterator(LevelDB.this, this.handle);
        }

        @Override // java.util.Iterator
        public final boolean hasNext() {
            return LevelDB.iteratorHasNext(LevelDB.this, this.handle);
        }

        @Override // java.util.Iterator
        public final Object next() {
            return LevelDB.iteratorNext(LevelDB.this, this.handle);
        }
    }

    public static class Options {
        final int block_restart_interval;
        final long block_size;
        final int compression;
        final boolean create_if_missing;
        final boolean error_if_exists;
        final long max_file_size;
        final int max_open_files;
        final boolean paranoid_checks;
        final long write_buffer_size;

        /**
         * Only create_if_missing is chosen by the caller. The rest are fixed: for example, a
         * 4194304-byte (4 MiB) write buffer, 4096-byte blocks and 2097152-byte (2 MiB) files.
         */
        public Options(boolean create_if_missing) {
            this.create_if_missing = create_if_missing;
            this.error_if_exists = false;
            this.paranoid_checks = false;
            this.write_buffer_size = 4194304;
            this.max_open_files = 1000;
            this.block_size = 4096;
            this.block_restart_interval = 16;
            this.max_file_size = 2097152;
            this.compression = 1;
        }
    }

    public static class OptionsBuilder {
    }

    public enum CompressionType {
        NoCompression,
        SnappyCompression
    }

    public enum Status {
        Ok,
        NotFound,
        Corruption,
        NotSupported,
        InvalidArgument,
        IOError
    }

    public static void destroyIterator(LevelDB db, long iterator) {
        db.nativeDestroyIterator(iterator);
    }

    public static boolean iteratorHasNext(LevelDB db, long iterator) {
        return db.nativeIteratorHasNext(iterator);
    }

    public static Map.Entry iteratorNext(LevelDB db, long iterator) {
        return db.nativeIteratorNext(iterator);
    }

    private native void nativeDelete(long handle, byte[] key);

    private native void nativeDestroyInstance(long handle);

    private native void nativeDestroyIterator(long iterator);

    private native byte[] nativeGet(long handle, byte[] key);

    private native boolean nativeIteratorHasNext(long iterator);

    private native Map.Entry<byte[], byte[]> nativeIteratorNext(long iterator);

    private native long nativeNewIterator(long handle);

    private native void nativePut(long handle, byte[] key, byte[] value);

    private native void nativeClose(long handle);

    private native long nativeCreateInstance(String name, Options options);

    public static LevelDB open(String name, Options options) {
        LevelDB instance = new LevelDB();
        instance.handle = instance.nativeCreateInstance(name, options);
        return instance;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        nativeClose(this.handle);
        // After close the field is 0, so a later finalize passes 0 rather than the old handle.
        this.handle = 0;
    }

    public final void put(String key, String value) {
        // getBytes() encodes with the platform default charset. get decodes with new String, which
        // uses the same charset, so strings round-trip on one device.
        byte[] keyBytes = key.getBytes();
        byte[] valueBytes = value.getBytes();
        nativePut(this.handle, keyBytes, valueBytes);
    }

    public final void delete(String key) {
        nativeDelete(this.handle, key.getBytes());
    }

    public final String get(String key) {
        byte[] value = nativeGet(this.handle, key.getBytes());
        // A null array from nativeGet is returned as null, not as an empty string.
        if (value != null) {
            return new String(value);
        }
        return null;
    }

    public final void deleteBytes(byte[] key) {
        nativeDelete(this.handle, key);
    }

    public final byte[] getBytes(byte[] key) {
        return nativeGet(this.handle, key);
    }

    public final Iterator iterator() {
        long iterator = nativeNewIterator(this.handle);
        // A zero iterator handle yields null instead of an iterator. keys and keyStrings check for
        // this and return an empty list.
        if (0 != iterator) {
            return new LevelDBIterator(iterator);
        }
        return null;
    }

    /**
     * Locks this instance, so two key listings on one store don't interleave. put, get and delete
     * take no lock.
     */
    public final synchronized ArrayList keys() {
        ArrayList result = new ArrayList();
        Iterator iterator = iterator();
        if (iterator == null) {
            return result;
        }
        while (iterator.hasNext()) {
            // Each entry's value array is dropped and only its key is kept.
            result.add((byte[]) ((Map.Entry) iterator.next()).getKey());
        }
        return result;
    }

    public final synchronized ArrayList keyStrings() {
        ArrayList result = new ArrayList();
        Iterator iterator = iterator();
        if (iterator == null) {
            return result;
        }
        while (iterator.hasNext()) {
            // Key bytes are decoded with the default charset, matching how put encoded the string.
            result.add(new String((byte[]) ((Map.Entry) iterator.next()).getKey()));
        }
        return result;
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(this.handle);
    }
}
