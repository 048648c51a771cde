/*
 * Static factories that wrap a value in an option object.
 */
package jp.co.gallarix.hybridapp.appbase;

public abstract class OptionFactory {
    public static Option of(Object value) {
        if (value == null) {
            // Throwing null raises a NullPointerException, so of rejects null. Use ofNullable to
            // get EMPTY instead.
            throw null;
        }
        return new PresentOption(value);
    }

    public static Option ofNullable(Object value) {
        return value == null ? EmptyOption.EMPTY : new PresentOption(value);
    }
}
