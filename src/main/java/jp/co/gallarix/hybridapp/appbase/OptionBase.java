package jp.co.gallarix.hybridapp.appbase;

/**
 * {@link Option}インタフェースの実装を提供する、抽象基底クラスです。
 * @note 2つのオブジェクトの比較を可能にするため、{@link #equals}メソッドをオーバーライドします。
 *
 * @param <T> 保持する値の型。
 */
abstract class OptionBase<T> implements Option<T> {
    public OptionBase() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final T getOrNull() {
        // Callers get null both for EMPTY and for a PresentOption that holds null.
        if (this.isPresent()) {
            return this.get();
        }

        return null;
    }

    /**
     * 指定したオブジェクトと等しいか判定します。
     *
     * @return 2つのオブジェクトが等しい場合はtrue、そうではない場合はfalse。
     */
    @Override
    public final boolean equals(Object object) {
        // Equality is by presence and value across any Option, so EMPTY equals a PresentOption
        // holding null.
        if (object instanceof Option) {
            Option option = (Option)object;
            if (this.isPresent()) {
                // Is `option` present too? If yes, then compare content.
                return (option.isPresent() && java.util.Objects.equals(this.get(), option.get()));
            }
            else {
                // Not present.
                return !option.isPresent();
            }
        }
        return false;
    }
}
