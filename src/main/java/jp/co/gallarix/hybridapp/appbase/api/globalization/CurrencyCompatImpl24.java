/*
 * Same contract as CurrencyCompatImpl but backed by android.icu.util.Currency, which
 * Globalization.getLocaleInfo picks on Android N and later. The getters return null when the field
 * is null.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.icu.util.Currency;

import java.util.Locale;

class CurrencyCompatImpl24 implements CurrencyCompat {
    public final Currency currency;

    public CurrencyCompatImpl24(Locale locale) {
        // Unlike CurrencyCompatImpl there is no try/catch here, so any exception from getInstance
        // reaches the caller of the constructor.
        this.currency = Currency.getInstance(locale);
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
