/*
 * Declares an empty final class with no members or behavior.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

final class CurrencyCompatFactory {
}
