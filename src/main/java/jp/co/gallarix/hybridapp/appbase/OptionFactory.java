package jp.co.gallarix.hybridapp.appbase;

/**
 * Builds options; ofNullable shares one empty instance.
 */
public abstract class OptionFactory {
    public static Option of(Object obj) {
        if (obj == null) {
            // Null is refused by throwing a null pointer exception.
            throw null;
        }
        return new PresentOption(obj);
    }

    public static Option ofNullable(Object obj) {
        return obj == null ? EmptyOption.EMPTY : new PresentOption(obj);
    }
}
