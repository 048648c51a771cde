/*
 * Option that wraps one value fixed at construction; it counts as present only when that value is
 * non-null, so it can also stand for an absent value.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * 値を保持するためのOptionクラスの実装です。
 * 値がnullの場合、{@link Option#isPresent}はfalseを返します。
 *
 * @param <T> 保持する値の型。
 */
final class PresentOption<T> extends OptionBase<T> {
    public final T value;

    /**
     * PresentOptionクラスの新しいインスタンスを初期化します。
     * @param value 保持する値。
     */
    public PresentOption(T value) {
        this.value = value;
    }

    @Override
    public final boolean isPresent() {
        return value != null;
    }

    @Override
    public final T get() {
        return value;
    }

    @Override
    public final int hashCode() {
        // Absent values hash to 0, matching OptionBase.equals, which treats any two absent options
        // as equal.
        return value != null ? java.util.Objects.hashCode(value) : 0;
    }
}
