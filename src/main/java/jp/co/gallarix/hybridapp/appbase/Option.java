package jp.co.gallarix.hybridapp.appbase;

/**
 * 存在しない場合もしくは値が存在しないことを表すオブジェクトです。
 * nullチェックをインタフェースに持たせて抽象化できます。
 * また型推論を利用できるため、nullチェックを含めた構文の可読性が向上します。
 */
public interface Option<T> {
    /**
     * 値が有効値か否か、trueは有効値です。
     */
    boolean isPresent();

    /**
     * 値を取得します。
     * @return 値。
     */
    T get();

    /**
     * 値か、null(有効か否かがfalse)を取得します。
     * @return 値。
     */
    T getOrNull();
}
