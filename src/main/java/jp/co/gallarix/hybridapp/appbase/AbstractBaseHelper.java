/*
 * Declares an abstract class with no members, so subclasses inherit nothing from it.
 */
package jp.co.gallarix.hybridapp.appbase;

public abstract class AbstractBaseHelper {
}
