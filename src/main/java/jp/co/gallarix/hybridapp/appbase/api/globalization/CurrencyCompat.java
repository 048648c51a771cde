/*
 * Common view of a currency: its ISO code, local and English names, and symbol.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

interface CurrencyCompat {

    String getCurrencyCode();

    String getDisplayName();

    String getEnglishName();

    String getSymbol();
}
