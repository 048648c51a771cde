/*
 * The absent case of OptionBase: isPresent is false, get throws NoSuchElementException, and every
 * instance hashes to 0.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.NoSuchElementException;

final class EmptyOption<T> extends OptionBase<T> {
    public EmptyOption() {}

    @Override
    public final boolean isPresent() {
        return false;
    }
    @Override
    public final T get() {
        throw new NoSuchElementException();
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    public static final EmptyOption EMPTY = new EmptyOption<>();
}
