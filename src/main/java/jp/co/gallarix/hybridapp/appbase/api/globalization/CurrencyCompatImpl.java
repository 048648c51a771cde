/*
 * Wraps a java.util.Currency looked up once from a locale and reports its code, default-locale
 * name, English name and symbol. Every getter returns null when the lookup found nothing.
 * Globalization.getLocaleInfo uses it before Android N.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Currency;
import java.util.Locale;

class CurrencyCompatImpl implements CurrencyCompat {
    /**
     * Set only in the constructor and left null on failure, so each getter checks it before use.
     */
    public Currency currency;

    public CurrencyCompatImpl(Locale locale) {
        // Holds null for a locale whose country is unsupported, such as a language alone, and
        // null when the locale has no currency.
        try {
            this.currency = Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public final String getCurrencyCode() {
        Currency currency = this.currency;
        if (currency != null) {
            return currency.getCurrencyCode();
        }
        return null;
    }

    @Override
    public final String getDisplayName() {
        Currency currency = this.currency;
        if (currency != null) {
            return currency.getDisplayName();
        }
        return null;
    }

    @Override
    public final String getEnglishName() {
        Locale locale = Locale.ENGLISH;
        Currency currency = this.currency;
        if (currency != null) {
            return currency.getDisplayName(locale);
        }
        return null;
    }

    @Override
    public final String getSymbol() {
        Currency currency = this.currency;
        if (currency != null) {
            return currency.getSymbol();
        }
        return null;
    }
}
