/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package jp.co.gallarix.hybridapp.appbase;

public abstract class AbstractContentsBase {
}
